package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * An animated level map. It traces the path up to the highest stage
 * reached and, in state 1, lets the player pick a level.
 */
public final class StageMapScreen extends GameScreen implements ResultSource
{
    
    private int result = 0;
    
    /**
     * Each entry is x, y, sprite index into r_nodesSpr, and mirror sign (negative means mirrored).
     * Entries with only x and y must sit at level breakpoints, where paintPath never reads the
     * last two values.
     */
    private int[][] s_nodes = {{180, 237, 0, 0}, {164, 230, 0, 0}, {148, 223, 0, 0}, {133, 216, 0, 0}, {116, 208, 0, 0}, {99, 192}, {113, 195, 0, -1}, {130, 188, 0, -1}, {147, 182, 0, -1}, {163, 176, 0, -1}, {179, 170, 0, -1}, {189, 159}, {175, 160, 0, 0}, {160, 154, 0, 0}, {145, 147, 0, 0}, {130, 141, 0, 0}, {114, 133, 0, 0}, {98, 116}, {105, 108, 1, 0}, {111, 96, 1, 0}, {117, 83, 1, 0}, {123, 71, 1, 0}, {128, 59, 1, 0}, {134, 39}, {134, 39}};

    /**
     * The path index of each level's node; the indices must rise, because paintPath matches them
     * in order.
     */
    private final int[] s_levelBreakpoints = {0, 5, 11, 17, 23, 24};

    private int[][] f_positions;

    /**
     * Cursor mirroring for each breakpoint, in the same order as s_levelBreakpoints.
     */
    private final boolean[] g_mirrorFlags = {false, false, true, false, true, true};

    private byte h_blinkTimer = 6;

    private int i_max_level_reached;

    private int j_level_traversed = 0;

    private int k_currentLevel;

    private int l_stepTimer = 4;

    private Sprite[] m_paintStateSprites = new Sprite[2];

    private final String[] n_bgFiles = {"010.png", "001.jpg"};

    private int[] o_counterLabelTextPos = {38, 27};

    private Sprite p_nodeNode;

    private int[] q_counterLabelSize = new int[s_levelBreakpoints.length];

    private Sprite[] r_nodesSpr = new Sprite[2];

    private int[] s_bar_title_size = {30, 10, 170, 35};

    private Sprite t_sprCursor;

    private int u_state = 0;

    private boolean v_ready = false;

    private int w_next_level = 0;

    private int x_next_level_to_advance = 0;

    private int y_nxtest_next_level_reached = 0;

    private int a1_bgOffset;

    private boolean animationDone = false;

    private int c1_bobDirection = 1;

    private int d1_bobTimer = 0;

    /**
     * The stage index must be at least 1 and at most 5, because init reads
     * gameNames[k_currentLevel - 1] and update indexes the breakpoints with it.
     */
    public StageMapScreen(FlowItem current_level, int lastSelectedLevel) {
        super(current_level.name + System.currentTimeMillis());

        // init definitions
        i_max_level_reached = current_level.getNumber();

        if (MainCanvas.flowJumped == false) {

            // Animation starts at the previous level's node. For stage 3 the cursor walks from
            // path index 11 to 17.
            j_level_traversed = s_levelBreakpoints[Math.max(0, i_max_level_reached - 1)];
            u_state = 0; // enter animation
            k_currentLevel = Math.max(0, i_max_level_reached);
            return;

        }

        j_level_traversed = s_levelBreakpoints[Math.max(0, lastSelectedLevel)];
        u_state = 1; // skip animation
        k_currentLevel = lastSelectedLevel;


    }

    public final void load() {
        // call the garbage collector
        System.gc();
        // The loading progress is reported in steps of 20, up to 100.
        setResult(20);
        // init various background gfx
        m_paintStateSprites[0] = Sprite.load(n_bgFiles[0], 1, 1);
        // init various background gfx
        m_paintStateSprites[1] = Sprite.load(n_bgFiles[1]);
        // define positions
        a1_bgOffset = m_paintStateSprites[1].height - MainCanvas.bottomBar.height;
        // The frame's left half ends at the screen centre. a1_bgOffset is where the background
        // ends above the HUD bar.
        m_paintStateSprites[0].setPosition(getWidth() / 2 - m_paintStateSprites[0].width, a1_bgOffset);
        // The offsets below are added to the frame position, so they assume load runs once per
        // instance.
        m_paintStateSprites[1].setPosition(0, 0);
        // shift by the frame position
        s_bar_title_size[0] += m_paintStateSprites[0].x;
        s_bar_title_size[1] += m_paintStateSprites[0].y;
        o_counterLabelTextPos[0] += m_paintStateSprites[0].x;
        o_counterLabelTextPos[1] += m_paintStateSprites[0].y;
        setResult(40);
        // init various level nodes
        p_nodeNode = Sprite.load("013.png", 1, 1);
        for (int i = 0; i < q_counterLabelSize.length; i++) {
            q_counterLabelSize[i] = Math.abs(MainCanvas.random.nextInt()) % 10 + 1;
        }
        // path nodes
        r_nodesSpr[0] = Sprite.load("014.png", 2, 1);
        r_nodesSpr[1] = Sprite.load("015.png", 2, 1);
        setResult(60);
        // cursor
        t_sprCursor = Sprite.load("052.png", 1, 1);
        f_positions = new int[s_nodes.length][2];
        for (int i = 0; i < f_positions.length; i++) {
            // The cursor is centred vertically on the node and shifted left by a sixth of its
            // width.
            f_positions[i][0] = s_nodes[i][0] - t_sprCursor.width / 6;
            f_positions[i][1] = s_nodes[i][1] - t_sprCursor.height / 2;
        }
        // define label
        setResult(80);
        MainCanvas.getRenderer().setLabel(s_bar_title_size, MainCanvas.replaceLineBreaks(MainCanvas.gameNames[k_currentLevel - 1]));
        // without animation a level can be chosen right away
        setResult(100);
        // Without the animation, the cursor, target and ready flag are set as if the walk had just
        // finished.
        if (u_state == 1) {
            // set options
            ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, MainCanvas.imagePath4);
            w_next_level = k_currentLevel;
            x_next_level_to_advance = j_level_traversed;
            v_ready = true;
        } else {
            // only the left command while animating
            ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, null);
        }
    }

    public final void unload() {
        // dispose used mem
        q_counterLabelSize = null;
        Sprite.releaseAll(m_paintStateSprites);
        m_paintStateSprites = null;
        Sprite.releaseAll(r_nodesSpr);
        r_nodesSpr = null;
        if (p_nodeNode != null) {
            p_nodeNode.release();
            p_nodeNode = null;
        }
        if (t_sprCursor != null) {
            t_sprCursor.release();
            t_sprCursor = null;
        }
        MainCanvas.getRenderer().clear();
        // call the garbage collector
        System.gc();
    }

    private void highlightNode() {
        for (int i = 0; i < g_mirrorFlags.length; i++) {
            // Mirroring changes only when the cursor is exactly on a level node; between nodes the
            // last setting is kept.
            if (s_levelBreakpoints[i] == j_level_traversed) {
                t_sprCursor.setMirrored(g_mirrorFlags[i]);
                return;
            }
        }
    }

    public final void update() {
        // update title and cursor mirroring
        highlightNode();
        if (b_titleChanged) {
            MainCanvas.getRenderer().setLabel(s_bar_title_size, MainCanvas.replaceLineBreaks(MainCanvas.gameNames[k_currentLevel - 1]));
            b_titleChanged = false;
        }
        // The cursor moves one path step every 4 updates, because l_stepTimer counts down 4 to 0.
        if (u_state == 0) {
            // max reached?
            if (j_level_traversed < s_levelBreakpoints[i_max_level_reached] && l_stepTimer > 0 && --l_stepTimer <= 0) {
                // reset
                l_stepTimer = 4;
                ++j_level_traversed;
                // Reaching the highest level's node ends the animation and enables selection.
                if (j_level_traversed >= s_levelBreakpoints[i_max_level_reached]) {
                    // set positions
                    u_state = 1;
                    w_next_level = i_max_level_reached;
                    x_next_level_to_advance = j_level_traversed;
                    v_ready = true;
                    // add options
                    ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, MainCanvas.imagePath4);
                }
            }
        } else if (y_nxtest_next_level_reached != 0 && l_stepTimer > 0 && --l_stepTimer <= 0) {
            // reset
            l_stepTimer = 4;
            j_level_traversed += y_nxtest_next_level_reached;
            // Stop when the target is reached or passed, whichever direction the cursor is moving.
            if (y_nxtest_next_level_reached < 0 && j_level_traversed <= x_next_level_to_advance || y_nxtest_next_level_reached > 0 && j_level_traversed >= x_next_level_to_advance) {
                // reset
                y_nxtest_next_level_reached = 0;
                v_ready = true;
                // add options
                ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, MainCanvas.imagePath4);
            }
        }
    }

    private boolean b_titleChanged;

    public final void onShow() {
        // Forces the label to be rebuilt on the next update after the screen returns.
        b_titleChanged = true;
    }

    public final void paint(Graphics g) {
        Sprite.fillColor(g, 0xff000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        // draw
        m_paintStateSprites[1].draw(g);
        paintPath(g);
        // frame, drawn as two mirrored halves
        for (int i = 0; i < 2; i++) {
            m_paintStateSprites[0].setMirrored(i != 0);
            // The second pass is mirrored and placed right of centre, so the two halves meet in
            // the middle.
            m_paintStateSprites[0].setPosition(getWidth() / 2 - m_paintStateSprites[0].width + m_paintStateSprites[0].width * i, a1_bgOffset);
            m_paintStateSprites[0].draw(g);
        }
        t_sprCursor.draw(g);
        MainCanvas.getRenderer().drawFrame(g, MainCanvas.colors[0]);
    }

    private void paintPath(Graphics g) {
        int n = 0;
        // After the animation, the path stays drawn up to the highest level, even while the cursor
        // moves back.
        final int traversed = u_state == 0 ? j_level_traversed : s_levelBreakpoints[Math.max(0, i_max_level_reached)];
        t_sprCursor.setPosition(f_positions[j_level_traversed][0], f_positions[j_level_traversed][1] - t_sprCursor.height / 4);
        // has player reached max?
        if (j_level_traversed == s_levelBreakpoints[i_max_level_reached]) {
            // bob the cursor
            t_sprCursor.setPosition(t_sprCursor.x, t_sprCursor.y + 1 * c1_bobDirection);
            // delta change
            if (d1_bobTimer % 4 == 0) {
                // inverse delta
                c1_bobDirection *= -1;
            }
            // update
            d1_bobTimer += c1_bobDirection;
        } else {
            // reset
            d1_bobTimer = 0;
            // The cursor bobs 1 px up or down only at the highest level's node, and the direction
            // flips whenever d1_bobTimer is a multiple of 4.
            c1_bobDirection = 1;
        }
        // blink?
        if (h_blinkTimer > 0) {
            --h_blinkTimer;
        } else {
            // This cycles 6 to 0 every seven paints, moving the lit node toward the highest
            // level's node.
            h_blinkTimer = 6;
        }
        // paint path nodes
        for (int i = 0; i <= traversed; i++) {
            // not a level?
            if (i != s_levelBreakpoints[n]) {
                // set mirroring
                r_nodesSpr[s_nodes[i][2]].setMirrored(s_nodes[i][3] < 0);
                // is blinkable?
                if (i >= s_levelBreakpoints[i_max_level_reached] - 6 && i != s_levelBreakpoints[i_max_level_reached] - h_blinkTimer) {
                    // Of the last six path nodes before the highest level, only the node at the
                    // blink position uses frame 1; older nodes always use frame 1.
                    r_nodesSpr[s_nodes[i][2]].setFrame(0);
                } else {
                    r_nodesSpr[s_nodes[i][2]].setFrame(1);
                }
                // set position
                r_nodesSpr[s_nodes[i][2]].setPosition(s_nodes[i][0], s_nodes[i][1]);
                // draw
                r_nodesSpr[s_nodes[i][2]].draw(g);
            } else {
                // set position
                p_nodeNode.setPosition(s_nodes[i][0], s_nodes[i][1]);
                // draw
                p_nodeNode.draw(g);
                // increment
                ++n;
            }
        }
    }

    /**
     * Callers keep w_next_level between 1 and i_max_level_reached. Commands stay reduced until
     * update finishes the walk.
     */
    private final void changeLevel(int delta) {
        // increase movement - offset
        y_nxtest_next_level_reached = delta;
        // reset
        l_stepTimer = 4;
        // increment
        w_next_level += y_nxtest_next_level_reached;
        // update
        x_next_level_to_advance = s_levelBreakpoints[w_next_level];
        // update current level
        k_currentLevel = w_next_level;
        // set label
        MainCanvas.getRenderer().setLabel(s_bar_title_size, MainCanvas.replaceLineBreaks(MainCanvas.gameNames[w_next_level - 1]));
        // not ready yet
        v_ready = false;
        // remove options
        ((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3, null);
    }

    public final void handleKey(int keyCode, long elapsedMicros) {
        if (keyCode == -1) {
            MainCanvas.getRenderer().scroll(-1);
        } else if (keyCode == -2) {
            MainCanvas.getRenderer().scroll(1);
        }

        // Level changes are accepted only after the animation ends and any walk is complete.
        if (u_state == 1 && v_ready) {
            if (keyCode == -3) {
                if (w_next_level > 1) {
                    changeLevel(-1);
                }
            } else if (keyCode == -4) {
                if (w_next_level < i_max_level_reached) {
                    changeLevel(1);
                }
            } else if (keyCode == -5) {
                if (w_next_level == i_max_level_reached) {
                    // animationDone ensures that only one screen is opened, even if fire is
                    // pressed repeatedly.
                    if (!animationDone) {
                        ((MainCanvas) canvas).advanceFlow(this);
                        animationDone = true;
                    }
                } else if (!animationDone) {
                    ((MainCanvas) canvas).jumpToStage(this, w_next_level - 1);
                    // jumpToStage takes a zero-based index, hence the minus 1.
                    animationDone = true;
                }
            }
        }
    }

    public final void handleCommand(int command, String label) {
        // OK advances regardless of the ready flag, even during the animation.
        if (command == -6) {
            if (MainCanvas.imagePath3.equals(label)) {
                ((MainCanvas) canvas).setActiveScreen(this);
            }
        } else if (command == -7) {
            // Cancel acts as fire, but only once the cursor has stopped.
            if (v_ready) {
                if (MainCanvas.imagePath4.equals(label)) {
                    handleKey(-5, 0L);
                }
            }
        }
    }

    public final int getResult() {
        return result;
    }

    public final void setResult(int result) {
        this.result = result;
        MainCanvas.sleepBriefly();
    }
}
