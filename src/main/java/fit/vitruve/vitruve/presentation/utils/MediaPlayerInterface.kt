package fit.vitruve.vitruve.presentation.utils

interface MediaPlayerInterface {
    fun play()
    fun pause()
    val isPlaying: Boolean

    /**
     * @return Returns the current playback position in milliseconds.
     */
    fun getCurrentPosition(): Long
    /**
     * Takes the same millisecond unit that getCurrentPosition returns.
     */
    fun seekTo(milliseconds: Long)
}
