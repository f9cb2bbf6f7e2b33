/*
 * Mutable state of one shop. The id, sign location, owner, contributors, Trade and creation time
 * are fixed at construction, while the name, owed amount, enabled flag, title, cosmetic flag and
 * disc change through setters. Values are stored as passed, without checks.
 */
package party.cybsec.oyeshops.model;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

public class Shop {

    private final int id;
    private String name;
    private final Location signLocation;
    private final UUID owner;
    /**
     * The constructor keeps the list it receives and getContributors hands out that same list, so
     * edits made through either are seen by both.
     */
    private final List<UUID> contributors;
    private final Trade trade;

    /**
     * setOwedAmount stores any int, negatives included; nothing here bounds it.
     */
    private int owedAmount;
    private boolean enabled;
    private final long createdAt;
    private String customTitle;
    private boolean cosmeticSign;
    private String disc;

    /**
     * No argument is validated. A null signLocation fails only later, when getChestLocation calls
     * clone on it.
     */
    public Shop(int id, String name, Location signLocation, UUID owner,
                List<UUID> contributors, Trade trade, int owedAmount,
                boolean enabled, long createdAt, String customTitle,
                boolean cosmeticSign, String disc) {
        this.id = id;
        this.name = name;
        this.signLocation = signLocation;
        this.owner = owner;
        this.contributors = contributors;
        this.trade = trade;
        this.owedAmount = owedAmount;
        this.enabled = enabled;
        this.createdAt = createdAt;
        this.customTitle = customTitle;
        this.cosmeticSign = cosmeticSign;
        this.disc = disc;
    }

    // --- accessors ---

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public List<UUID> getContributors() { return contributors; }

    public int getId() { return id; }

    /**
     * Returns the stored Location itself, so a caller that changes it moves this shop's sign
     * location; getChestLocation clones it to avoid that.
     */
    public Location getSignLocation() { return signLocation; }

    public UUID getOwner() { return owner; }

    public Trade getTrade() { return trade; }

    public int getOwedAmount() { return owedAmount; }

    public void setOwedAmount(int owedAmount) { this.owedAmount = owedAmount; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public long getCreatedAt() { return createdAt; }

    public String getCustomTitle() { return customTitle; }

    public void setCustomTitle(String customTitle) { this.customTitle = customTitle; }

    public boolean isCosmeticSign() { return cosmeticSign; }

    public void setCosmeticSign(boolean cosmeticSign) { this.cosmeticSign = cosmeticSign; }

    public String getDisc() { return disc; }

    public void setDisc(String disc) { this.disc = disc; }

    /** Returns a copy of the sign location. */
    public Location getChestLocation() {
        return signLocation.clone();
    }
}
