package top.valvarex.timemachine.app.ui

/**
 * Toggles the selection of the group's date.
 */
internal class ItemClickAction(
    private val viewModel: AudioFileListViewModel,
    private val group: LocalAudioGroup
) : () -> Unit {

    override fun invoke() {
        // Selection is keyed by date string, so groups sharing a date toggle together.
        viewModel.toggleSelectedDate(group.dateString)
    }
}
