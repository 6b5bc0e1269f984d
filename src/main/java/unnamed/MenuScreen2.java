/*
 * Menu component whose command ids are hash codes of fixed names, with empty hooks for showing the
 * menu and showing a result byte.
 */
package unnamed;

public class MenuScreen2 extends Component {
    /**
     * String.hashCode is fully specified, so each id stays the same from run to run.
     */
    public static final int continueId = String.valueOf("continue").hashCode();
    public static final int restartId = String.valueOf("restart").hashCode();
    public static final int audioId = String.valueOf("audio").hashCode();
    public static final int goMainMenuId = String.valueOf("goMainMenu").hashCode();
    public static final int quitGameId = String.valueOf("quitGame").hashCode();

    protected void onShow() {
    }

    protected void showResults(byte result) {
    }
}
