package com.seltanix.data;

/**
 * Centralized configuration for all upgrade module limits, stat values, and caps.
 * 
 * <h2>Terminology:</h2>
 * <ul>
 *   <li><b>Tier</b>: The upgrade type (Basic=0, Advanced=1, Matter=2)</li>
 *   <li><b>Stack</b>: The quantity of upgrade items</li>
 *   <li><b>Stat</b>: The effect value (e.g., +5% efficiency)</li>
 * </ul>
 */
public final class UpgradeTiers
{
    private UpgradeTiers() {}
    
    // ==================== STORAGE ====================
    
    /**
     * Storage base values for stacks 1-8.
     * Storage grows exponentially with the stack size.
     * Arrays indexed by tier (0=Basic, 1=Advanced, 2=Matter).
     */
    public static final long[] STORAGE_BASE = {1_000L, 10_000L, 100_000L};
    public static final long[] STORAGE_MULT = {2L, 4L, 8L};

    public static final int STORAGE_MAX_STACK = 8;

    /** Number of expansion slots belonging to each ability */
    public static final int EXPANSION_SLOTS_PER_ABILITY = 3;
    public static final int EXPANSION_MAX_STACK = 64;

    /**
     * Storage = base * mult^(stack-1), e.g. tier 1, stack 3 gives 10,000 * 4 * 4 = 160,000. Stack
     * is not clamped here to STORAGE_MAX_STACK, and tier must be 0-2 or the array lookup throws.
     */
    public static long storageForStack(int tier, int stack) {
        if (stack <= 0) return 0;
        long value = STORAGE_BASE[tier];
        long mult = STORAGE_MULT[tier];
        for (int i = 1; i < stack; i++) {
            value *= mult;
        }
        return value;
    }

    /**
     * The count is clamped to 1..8 and the multiplier applied count times (not count-1), so even
     * count 0 gives base * mult. Example: base 10,000,000, tier 0, count 3 gives 80,000,000.
     */
    public static long batteryCapacityFor(long baseFECapacity, int tier, int count) {
        int clamped = Math.max(1, Math.min(count, STORAGE_MAX_STACK));
        long capacity = baseFECapacity;
        for (int i = 0; i < clamped; i++) {
            capacity *= STORAGE_MULT[tier];
        }
        return capacity;
    }

    
    // ==================== DAMAGE ====================
    
    /**
     * Damage multipliers per item for each tier.
     * Tier 0 (Basic): 2x per item
     * Tier 1 (Advanced): 5x per item
     * Tier 2 (Matter): 10x per item
     */
    public static final double[] DAMAGE_MULTIPLIER_PER_ITEM = {2.0, 5.0, 10.0};
    public static final long[] DAMAGE_POWER_MULT_PER_ITEM = {2L, 10L, 100L};
    
    public static final int POWER_MAX_STACK = 64;
    
    /**
     * Only the upper bound is clamped, at a literal 64 that equals POWER_MAX_STACK; a negative
     * stack yields a negative multiplier.
     */
    public static double damageMultiplierForStack(int tier, int stack) {
        int clamped = Math.min(stack, 64);
        return DAMAGE_MULTIPLIER_PER_ITEM[tier] * clamped;
    }

    public static long damagePowerMultForStack(int tier, int stack) {
        int clamped = Math.min(stack, 64);
        return DAMAGE_POWER_MULT_PER_ITEM[tier] * clamped;
    }

    
    // ==================== EFFICIENCY ====================
    
    /**
     * Efficiency bonus percentage per item for each tier.
     * Tier 0 (Basic): +1% per item
     * Tier 1 (Advanced): +2% per item
     * Tier 2 (Matter): +3% per item
     */
    public static final int[] EFFICIENCY_PERCENT_PER_ITEM = {1, 2, 3};
    
    /**
     * Maximum efficiency items counted per tier.
     * Tier 0 (Basic): 20 max
     * Tier 1 (Advanced): 20 max
     * Tier 2 (Matter): 25 max
     */
    public static final int[] EFFICIENCY_MAX_STACK = {20, 20, 25};
    
    /**
     * Tier 2 with 30 items is clamped to 25, giving 75%.
     */
    public static int efficiencyPercentForStack(int tier, int stack) {
        int clamped = Math.min(stack, EFFICIENCY_MAX_STACK[tier]);
        return EFFICIENCY_PERCENT_PER_ITEM[tier] * clamped;
    }

    
    // ==================== SPEED ====================
    
    /**
     * Speed percentage per item for each tier.
     * Tier 0 (Basic): 5% per item
     * Tier 1 (Advanced): 15% per item
     * Tier 2 (Matter): 25% per item
     */
    public static final int[] SPEED_PERCENT_PER_ITEM = {5, 15, 25};

    /**
     * Maximum speed items counted per tier.
     * Tier 0 (Basic): 25 max
     * Tier 1 (Advanced): 25 max
     * Tier 2 (Matter): 25 max
     */
    public static final int[] SPEED_MAX_STACK = {25, 25, 25};

    /**
     * Additional power cost penalty (power boost) per speed item for each tier.
     * Applies on top of the efficiency-adjusted base cost.
     * Tier 0 (Basic): +5.0% per item
     * Tier 1 (Advanced): +10.0% per item
     * Tier 2 (Matter): +15.0% per item
     */
    public static final double[] SPEED_POWER_BOOST_PERCENT_PER_ITEM = {5.0, 10.0, 15.0};
    
    public static int speedPercentForStack(int tier, int stack) {
        int clamped = Math.min(stack, SPEED_MAX_STACK[tier]);
        return SPEED_PERCENT_PER_ITEM[tier] * clamped;
    }

    /**
     * Tier 1 with 10 items gives 1 + 100/100 = 2.0, doubling the cost.
     */
    public static double speedPowerMultForStack(int tier, int stack) {
        int clamped = Math.min(stack, SPEED_MAX_STACK[tier]);
        return 1.0 + (SPEED_POWER_BOOST_PERCENT_PER_ITEM[tier] * clamped) / 100.0;
    }

    
    // ==================== COST CALCULATION HELPERS ====================
    
    /**
     * Minimum power cost as a fraction of base cost.
     * Efficiency cannot reduce cost below this floor (5% minimum).
     */
    public static final double MIN_POWER_COST_FRACTION = 0.05;
    
    /**
     * Computes final power cost after applying efficiency and speed penalty.
     * 
     * <p>Formula:</p>
     * <ol>
     *   <li>postEff = baseCost * (1 - efficiencyPercent/100)</li>
     *   <li>postEff = max(postEff, baseCost * MIN_POWER_COST_FRACTION)</li>
     *   <li>finalCost = postEff * speedPowerMultiplier (>= 1.0)</li>
     * </ol>
     * 
     * @param baseCost Base power cost before modifiers
     * @param speedPowerMultiplier Speed penalty multiplier (>= 1.0)
     * @param efficiencyPercent Efficiency bonus (0-100)
     * @return Final power cost to deduct
     */
    public static long computeFinalCost(long baseCost, double speedPowerMultiplier, int efficiencyPercent) {
        // Example: base 1000, efficiency 20%, speed mult 1.5 gives 800 * 1.5 = 1200. Efficiency
        // above 95% is held at the 5% floor (50 here).
        double postEff = baseCost * (1.0 - (efficiencyPercent / 100.0));
        double floor = baseCost * MIN_POWER_COST_FRACTION;
        postEff = Math.max(postEff, floor);
        // A multiplier below 1.0 is raised to 1.0, so speed can never lower the cost.
        return Math.round(postEff * Math.max(speedPowerMultiplier, 1.0));
    }
    
    /**
     * Energy transfer rate per tick as a fraction of max storage.
     * Energy import scales with max storage: (maxEnergy * 0.5%) limited to Long.MAX_VALUE.
     * Ensures at least 1 FE/tick even for small capacities.
     */
    public static final double TRANSFER_RATE_FRACTION = 0.005;  // 0.5%
    
    /**
     * Computes energy transfer rate per tick based on max capacity.
     * Scales with storage size, clamped to Long.MAX_VALUE for very large capacities.
     * 
     * @param maxEnergy Maximum energy capacity
     * @return Transfer rate per tick in FE
     */
    public static long transferRatePerTick(long maxEnergy) {
        // Rounds up, so capacity 1,000 gives 5 and capacity 100 gives 1; the max keeps capacity 0
        // at 1 FE/tick.
        long scaled = (long) Math.ceil(maxEnergy * TRANSFER_RATE_FRACTION);
        return Math.max(scaled, 1L);
    }

    
    // ==================== SLOT CONFIGURATION ====================
    
    /** Number of Storage upgrade slots */
    public static final int STORAGE_SLOT_COUNT = 1;
    
    /** Number of Defense/Damage upgrade slots */
    public static final int DEFENSE_SLOT_COUNT = 1;
    
    /** Number of Ability module slots */
    public static final int ABILITY_SLOT_COUNT = 4;
    
    /** Number of Expansion slots in total (3 per ability) */
    public static final int EXPANSION_SLOT_COUNT = 12;
    
    /** Total slots: Storage + Defense + Abilities + Expansions */
    public static final int TOTAL_SLOT_COUNT = 
        STORAGE_SLOT_COUNT + DEFENSE_SLOT_COUNT + ABILITY_SLOT_COUNT + EXPANSION_SLOT_COUNT;
    
    /** Maximum stack size of an ability module */
    public static final int ABILITY_MODULE_MAX_STACK = 16;
    
    /** Slot indices for core container */
    public static final int STORAGE_SLOT_INDEX = 0;
    public static final int DEFENSE_SLOT_INDEX = 1;
    public static final int ABILITY_SLOT_START = 2;  // slots 2-5
    /**
     * EXPANSION_SLOT_START must equal ABILITY_SLOT_START + ABILITY_SLOT_COUNT, and the 12
     * expansion slots must equal ABILITY_SLOT_COUNT * EXPANSION_SLOTS_PER_ABILITY; changing one
     * count means updating these.
     */
    public static final int EXPANSION_SLOT_START = 6; // slots 6-17
    
    // ==================== EXPANSION SLOT MAPPING ====================
    
    /**
     * Gets the first expansion slot index for a given ability slot.
     * Each ability has 3 expansion slots in a contiguous row (0-indexed):
     * - Ability 0 (slot 2): expansions at slots 6, 7, 8
     * - Ability 1 (slot 3): expansions at slots 9, 10, 11
     * - Ability 2 (slot 4): expansions at slots 12, 13, 14
     * - Ability 3 (slot 5): expansions at slots 15, 16, 17
     * 
     * @param abilitySlotIndex The ability slot index (0-3, not 2-5)
     * @return The expansion slot start index (6, 9, 12, or 15)
     */
    public static int expansionStartFor(int abilitySlotIndex)
    {
        // Uses a literal 3 in step with EXPANSION_SLOTS_PER_ABILITY. Example: ability 2 gives 6 +
        // 2*3 = 12.
        return EXPANSION_SLOT_START + abilitySlotIndex * 3;
    }
}
