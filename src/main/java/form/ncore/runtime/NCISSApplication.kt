package form.ncore.runtime

/**
 * Implemented by the Application: names the screen that (re)starts the app's flow.
 */
interface NCISSApplication {
    /** @param noClubcard true when no member card is stored */
    fun getStartActivityClass(noClubcard: Boolean): Class<*>
}
