/*
 * Holds a fixed, ordered list of quick-command menu items for an RCON panel. Separator items carry
 * only a label key and head a group, and command items pair a label key with the command text to
 * send. The list is built once when the object is first used, and commandItems() returns it in the
 * same order on every call.
 */
package com.selladex.dlc_manager.client.rcon

object DlcRconQuickCommandCatalog {
    /**
     * A row is either a group heading or a sendable command. Separators always have an empty
     * command, so callers should branch on the separator flag rather than test the string.
     */
    @JvmRecord
    data class QuickCommandItem(
        val separator: Boolean,
        val labelKey: String,
        val command: String
    ) {
        companion object {
            @JvmStatic
            fun separator(labelKey: String): QuickCommandItem =
                QuickCommandItem(true, labelKey, "")

            @JvmStatic
            fun command(labelKey: String, command: String): QuickCommandItem =
                QuickCommandItem(false, labelKey, command)
        }
    }

    /**
     * Each separator is followed by the commands of its own group, and a consumer that renders
     * rows in list order depends on that. The list holds three groups (time, weather, world) with
     * 2, 5 and 10 commands, 20 items in all.
     */
    private val commandItems: List<QuickCommandItem> = listOf(
        QuickCommandItem.separator("dlc_manager.server.rcon_group_time"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_time_day", "time set day"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_time_night", "time set night"),

        QuickCommandItem.separator("dlc_manager.server.rcon_group_weather"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_cycle_on", "gamerule doWeatherCycle true"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_cycle_off", "gamerule doWeatherCycle false"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_clear", "weather clear"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_rain", "weather rain"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_weather_thunder", "weather thunder"),

        QuickCommandItem.separator("dlc_manager.server.rcon_group_world"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_keep_inventory_on", "gamerule keepInventory true"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_keep_inventory_off", "gamerule keepInventory false"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_daylight_on", "gamerule doDaylightCycle true"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_daylight_off", "gamerule doDaylightCycle false"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_mobspawning_on", "gamerule doMobSpawning true"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_mobspawning_off", "gamerule doMobSpawning false"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_mobgriefing_on", "gamerule mobGriefing true"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_mobgriefing_off", "gamerule mobGriefing false"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_firetick_on", "gamerule doFireTick true"),
        QuickCommandItem.command("dlc_manager.server.rcon_cmd_firetick_off", "gamerule doFireTick false")
    )

    /**
     * Returns the same list instance on every call, typed as a read-only List.
     */
    @JvmStatic
    fun commandItems(): List<QuickCommandItem> = commandItems
}
