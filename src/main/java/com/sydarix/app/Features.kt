/*
 * Builds three fixed menu lists once, when the object is first touched: the main features, the
 * farm features and the settings entries. Each list comes from a label array paired by index with
 * an icon array. Main features also go into a name-keyed map. All lists are built in the init
 * block, so they are complete before any caller reads them.
 */
package com.sydarix.app

object Features {

    /**
     * Feature items, one per entry in FEATURES.
     */
    val ITEMS: ArrayList<FeatureItem> = ArrayList()

    /**
     * Expenses, Sales and Vaccination items, in that order.
     */
    val FARM_ITEMS: ArrayList<FeatureItem> = ArrayList()
    val SETTINGS_ITEMS: ArrayList<FeatureItem> = ArrayList()

    /**
     * Feature items by name.
     */
    private val ITEM_MAP: MutableMap<String, FeatureItem> = HashMap()

    /**
     * Label order decides both the item order and which FEATURE_ICONS entry each label gets.
     */
    private val FEATURES = arrayOf(
        "Mortality", "Feeding", "Water", "Body Weight", "Vaccination", "Eggs"
    )

    /**
     * Only the first FEATURES.size entries are read, so the last two icons here are never used by
     * the init loop.
     */
    private val FEATURE_ICONS = arrayOf(
        R.drawable.ic_8_mortality,
        R.drawable.ic_8_feeds,
        R.drawable.ic_8_water,
        R.drawable.ic_8_weight,
        R.drawable.ic_8_vaccination,
        R.drawable.ic_8_eggs,

        R.drawable.invoice,

        R.drawable.coin

    )

    /**
     * Labels pair by position with SETTINGS_ICONS, so reordering one array without the other
     * mismatches the icons.
     */
    private val SETTINGS = arrayOf("Account", "Farm", "Contact Us", "share", "About", "Log out")

    private val SETTINGS_ICONS = arrayOf(
        R.drawable.ic_action_account,
        R.drawable.ic_action_farm,
        R.drawable.ic_action_whatsapp,
        R.drawable.ic_action_share,
        R.drawable.ic_action_info,
        R.drawable.ic_action_logout
    )

    private val FARM_FEATURES = arrayOf("Expenses", "Sales", "Vaccination")

    /**
     * The loop runs over FARM_FEATURES, so only the first three icons are paired with a label.
     */
    private val FARM_FEATURES_ICONS = arrayOf(
        R.drawable.ic_8_expenses, R.drawable.ic_8_sales,
        R.drawable.ic_8_vaccination,
        R.drawable.share,
        R.drawable.settings,
        R.drawable.value
    )

    /**
     * The loops index by the label arrays, so an icon array must be at least as long as its label
     * array or init throws.
     */
    init {
        // Build the item lists.
        for (i in FEATURES.indices) {
            // Only main features pass through addItem, so only they are reachable through
            // ITEM_MAP.
            addItem(createFeature(i))
        }

        // Farm and settings items skip the map and go straight into their lists.
        for (i in FARM_FEATURES.indices) {
            FARM_ITEMS.add(
                FeatureItem(
                    FARM_FEATURES[i],
                    "",
                    FARM_FEATURES_ICONS[i]
                )
            )
        }

        for (i in SETTINGS.indices) {
            SETTINGS_ITEMS.add(
                FeatureItem(
                    SETTINGS[i],
                    "",
                    SETTINGS_ICONS[i]
                )
            )
        }
    }

    /**
     * With a repeated name, the list keeps both items but the map keeps only the later one.
     */
    private fun addItem(item: FeatureItem) {
        ITEMS.add(item)
        ITEM_MAP[item.name] = item
    }

    private fun createFeature(position: Int): FeatureItem {
        return FeatureItem(
            FEATURES[position],
            "",
            FEATURE_ICONS[position]
        )
    }


    /**
     * A feature entry with its label, content and icon.
     */
    class FeatureItem(val name: String, val content: String, val icon: Int) {

        /**
         * Returns the content, not the name.
         */
        override fun toString(): String = content
    }
}
