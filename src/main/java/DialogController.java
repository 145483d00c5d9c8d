/**
 * Controller behind the actor dialogs of StateController (states 6 and 10): it remembers the
 * selected actor and the panel shown for it, and reports the panel's button commands.
 */
public final class DialogController {

    /** The game whose event sink hears the dialog's show and hide events. */
    Game game;
    Actor selected;
    Widget panel;

    public DialogController(Game game) {
        this.game = game;
    }

    /**
     * Advances the panel by the elapsed time and returns the command of a button released over,
     * or -1 when there is none.
     */
    public final int tick(int time) {
        // Without a panel no dialog is shown, so there is nothing to advance and no button can
        // report a command.
        if (panel == null) {
            return -1;
        }
        // The panel's tick result carries the command in its tile x.
        return panel.tick(time).getTileX();
    }
}
