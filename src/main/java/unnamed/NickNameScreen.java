package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 昵称输入: a TextBox for the player's name after a game whose score reaches the table. OK
 * inserts and saves the score, then shows the table back on the canvas.
 */
public final class NickNameScreen implements CommandListener
{
    private MainCanvas canvas;
    private BaseMidlet midlet;
    private TextBox textBox; // 输入框

    public NickNameScreen(MainCanvas canvas, BaseMidlet midlet)
    {
        this.canvas = canvas;
        this.midlet = midlet;
        // The name is limited to 12 characters.
        textBox = new TextBox(MainCanvas.ntString, MainCanvas.nnString, 12, TextField.ANY);
        textBox.addCommand(new Command(MainCanvas.neString, Command.OK, 1));
        textBox.setCommandListener(this);
        // Constructing the screen shows the box at once.
        show();
    }

    /**
     * 显示输入框
     */
    public final void show()
    {
        Display.getDisplay(midlet).setCurrent(textBox);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // The position is found before inserting, so it is the row the new score takes; MenuState
        // marks that row.
        MenuState.scoreIndex = canvas.findScorePosition(canvas.lastScore);
        canvas.insertScore(new String[] {textBox.getString(), String.valueOf(canvas.lastScore)});
        // The whole table is rewritten, because the insert shifts every row below it.
        for (int i = 0; i < MainCanvas.scores.length; i++)
        {
            canvas.saveScoreEntry(i, MainCanvas.scores[i][0], MainCanvas.scores[i][1]);
        }
        canvas.saveSettings();
        // Argument 0 selects the high-score table in MenuState.
        canvas.routeFlowItem(new FlowItem(2, "ScoreAbout", "0".getBytes(), null));
        // The canvas replaces the TextBox on the display.
        canvas.showCanvas();
    }
}
