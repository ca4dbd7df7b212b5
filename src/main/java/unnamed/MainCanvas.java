/*
 * Central canvas that holds the game's shared state and drives the screen flow. init reads strings
 * from the save store and settings (flow position, sound, vibration, high scores, game score,
 * difficulty, trial count), builds a flow table with a stage map, introduction and mini-game entry
 * per stage, and routes the opening introduction. openFlowItem turns a FlowItem name into a new
 * screen, registers it, makes it current and usually hands it to the loading overlay for progress.
 * advanceFlow, jumpToStage, returnFromMap and finishFlow move the flow index, which is stored in
 * settings. Billing status limits how far an unpaid player gets and decides whether the end shows
 * scores or the billing screen.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 主Canvas类
 */
public final class MainCanvas extends BaseCanvas
{

    private LoadingScreen loadingScreen; // 加载界面
    private SoundPlayer soundPlayer; // 声音播放
    private String pendingMusic; // 待播放音乐
    private static FontSet font; // 字体
    private static ResourceLoader resourceLoader; // 资源加载

    public static Random random =
        new Random(System.currentTimeMillis()); // 随机数
    private GameScreen activeScreen; // 当前显示的Screen
    private String[] softKeys; // 软按键string

    public static boolean soundEnabled = true; // 声音状态
    public static boolean vibrationEnabled = true; // 振动状态
    /**
     * One bar sprite serves both halves of the bar. drawBars overwrites its position before each
     * draw.
     */
    public static Sprite bottomBar; // 软键条
    public Sprite leftLabel;
    public Sprite rightLabel;
    /**
     * Soft-key label image names. Screens compare the name passed to handleCommand with these to
     * decide what a key does.
     */
    public static String imagePath1 = "030.png";
    public static String imagePath2 = "031.png";
    public static String imagePath3 = "032.png";
    public static String imagePath4 = "033.png";
    public static String imagePath5 = "034.png";
    public static String imagePath6 = "058.png";
    public static String imagePath7 = "059.png";
    public static String titlesImage = "titles.png";
    public static int introFrame = 0;
    public static int secondIntroFrame = 0;
    public static int winFrame = 3;
    public static int loseFrame = 2;
    public static int pausedFrame = 2;
    public static int listFrame = 1;
    public static String lineBreak; // 强制换行字符串
    /**
     * Fallback table of five names, each with score 0. A row is copied into scores when a saved
     * entry is missing, so it needs at least scoreCount rows.
     */
    private static String[][] defaultScores = {
        {
            "Ava", "0"
        },
        {
            "Ben", "0"
        },
        {
            "Cleo", "0"
        },
        {
            "Dan", "0"
        },
        {
            "Eve", "0"
        }
    };  // 分数数组
    /**
     * Score table kept highest first, filled by loadScores with scoreCount rows of {name, score}.
     */
    public static String[][] scores = null;
    public static int scoreCount = 5; // 分数数量
    public static final int[] colors = {
        0, 0xffffff
    }; // 颜色
    public static String[] dataValues = new String[3]; // Data字串
    private static int difficulty = 1;        // 难度
    /**
     * While difficultyPending is set, getDifficulty returns this value. The stored difficulty is
     * changed only by setDifficulty with immediate true.
     */
    private static int pendingDifficulty = 1; // 游戏中设置的难度值
    public static boolean difficultyPending = false;
    public static final int stageIds[] = {        //关卡ID
        1,2,3,4
    };
    /**
     * Flow table from buildFlowItems: three entries per stage id plus one closing introduction, so
     * 13 entries for the four ids.
     */
    private FlowItem flowItems[]; // game流程
    /**
     * Index of the next flowItems entry to run. The stored copy is rounded down to the first entry
     * of the current stage's triple.
     */
    public int currentGameFlowIndex = 0; // 当前流程
    /**
     * Flow position kept by jumpToStage during a map detour and swapped back by returnFromMap.
     * Divided by 3, it also picks the stage the map opens on.
     */
    private int savedFlowIndex = 0;
    public static boolean backFromMap = false;
    public static boolean flowJumped = false;
    /**
     * Layout assumes a 320-pixel design height; topOffset is how much shorter the real screen is.
     */
    public static int topOffset; //顶部空出来的高度
    public static int screenHeight; // 屏幕高度
    public static int fontIndex; // 字体索引
    public static String pgString = ""; // PG
    public static String ngString = ""; // NG
    public static String[] gameNames = new String[5]; // GN
    public static String gValue; // G
    private SettingsStore settings = SettingsStore.getInstance(); // 设置
    private boolean newGameFlow = false; // 是否新游戏流程
    public int gameScore = 0; // 正在游戏的分数
    public int lastScore = 0; // 当前游戏的分数
    public Effects effects; // 效果
    private NickNameScreen nickNameScreen; // 昵称屏
    public static String ntString; // NT
    public static String neString; // NE
    public static String nnString; // NN
    public static String glString; // GL
    private BillingScreen billingScreen; // billing屏幕
    private IntroScreen introScreen; // 介绍屏
    public static int backgroundColor = 0; // 背景颜色
    /**
     * Count of trials used, stored under trialTimes. Without billing the trial expires once this
     * goes above 4.
     */
    private int trialTimes; // 试玩次数
    /**
     * When true, the billing screen's imagePath7 command counts one trial and clears this flag.
     */
    public static boolean pendingTrial; // 等待记次状态
    /**
     * Blocks advanceFlow from running again until onScreenHidden clears it.
     */
    private boolean advancing = false; // 是否正在推进流程

    /**
     * 建构器
     */
    public MainCanvas(BaseMidlet midlet)
    {
        super(midlet);
        // The font must exist before init, because loadStrings calls font.parseCode.
        font = new FontSet(super.midlet.saveStore); // 字体类
        font.setFont(Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL)); //设置字体
        init(); // 初始化
    }

    /**
     * 初始化
     */
    public final void init()
    {
        setFullScreenMode(true); // 设置全屏显示
        loadingScreen = new LoadingScreen(this); // 初始化加载Scene
        // On a 300-pixel screen topOffset is 20.
        topOffset = 320 - getHeight(); // 顶部空出来的高度
        screenHeight = getHeight(); // 屏幕高度
        super.addScreen(loadingScreen); // 添加加载Screen
        super.clearColor = backgroundColor; // 清屏颜色
        soundPlayer = new SoundPlayer(); // 声音
        resourceLoader = new ResourceLoader(this); // 资源
        // Strings and settings are read before the bar and flow table are built.
        loadStrings(); // 读取Strings（保存在save里面）
        loadSettings(); // 读取settings
        bottomBar = Sprite.load("029.png", 1, 1); // 读取底条
        // 320 - topOffset equals getHeight(), so the bar sits flush with the bottom edge.
        bottomBar.setPosition(
            0, 320 - topOffset - bottomBar.height
        ); // 设置底条位置
        flowItems = buildFlowItems(); // 串联Game流程
        // The first introduction (arguments 0 and 0) is routed directly and is not taken from the
        // flow table.
        ScreenRouter.routeScreen(new FlowItem(
            2, "Introduction",
            FlowItem.encodeArgs(new byte[][] {
                String.valueOf(0).getBytes(), String.valueOf(0).getBytes()
            }), null
        ), null, this); // 显示Screen
        effects = new Effects(this);
    }
    
    /**
     * For stage j, entries 3j, 3j+1 and 3j+2 are the stage map, an introduction with arguments 1
     * and the stage id, and that stage's mini-game with a false flag. The last entry is an
     * introduction for the id one past the final stage. With ids 1 to 4, that is indexes 0 to 11
     * plus 12 with id 5.
     */
    public final FlowItem[] buildFlowItems() {
        FlowItem flows[] = new FlowItem[3 * stageIds.length + 1];
        for (int j = 0; j < stageIds.length; ++j) {
            flows[j*3+0] = new FlowItem(2, "Stage Map", FlowItem.encodeArgs(new byte[][] {
                String.valueOf(stageIds[j]).getBytes()
            }), null);
            flows[j*3+1] = new FlowItem(2, "Introduction", FlowItem.encodeArgs(new byte[][] {
                String.valueOf(1).getBytes(), String.valueOf(stageIds[j]).getBytes()
            }), null); // 介绍1
            flows[j*3+2] = new FlowItem(2, "MiniGame", FlowItem.encodeArgs(new byte[][] {
                String.valueOf(stageIds[j]).getBytes(),
                FlowItem.encodeFlag(false),
            }), null); // 游戏
        }
        // 大段游戏结束后的介绍2
        flows[flows.length-1] = new FlowItem(2, "Introduction",
            FlowItem.encodeArgs(new byte[][] {
                String.valueOf(1).getBytes(), String.valueOf(stageIds[stageIds.length-1] + 1).getBytes()
        }), null);
        return flows;
    }

    /**
     * 读取Strings（保存在save里面）
     */
    public final void loadStrings()
    {
        // The store is opened with an empty name and read key by key. An IOException stops reading
        // and leaves the later fields unchanged; the store is closed either way.
        SaveStore ss = super.midlet.saveStore;
        try
        {
            ss.open(""); // 打开
            lineBreak = ss.readString("LN"); // 读LN
            fontIndex =
                font.parseCode(ss.readString("CW")); // 读CW id
            gValue = ss.readString("G");
            // Reads keys GN0 to GN4 and then D0 to D2; the array lengths set the counts.
            for (int i = 0; i < gameNames.length; i++) // 游戏名列表
            {
                gameNames[i] = ss.readString("GN" + i);
            }
            for (int i = 0; i < dataValues.length; i++) // Data列表
            {
                dataValues[i] = ss.readString("D" + i);
            }
            pgString = ss.readString("PG");
            ngString = ss.readString("NG");
            ntString = ss.readString("NT");
            neString = ss.readString("NE");
            nnString = ss.readString("NN");
            glString = ss.readString("GL");
        }
        catch (IOException e) // IO错误
        {
        }
        finally
        {
            ss.close();
        }
    }

    /**
     * 读取settings
     */
    public final void loadSettings()
    {
        // 当前流程
        currentGameFlowIndex = settings.readInt("currentGameFlowIndex"); // 读当前流程编号
        // Here Integer.MIN_VALUE marks a value that was never stored. Each such value is replaced
        // by a default through its setter, and saveSettings at the end flushes them all together.
        if (currentGameFlowIndex == Integer.MIN_VALUE) // 如果是INT最小值
        {
            setFlowIndex(0);
        }
        // 是否新流程
        int isNewGameFlow = settings.readInt("isNewGameFlow"); // 读是否新流程
        if (isNewGameFlow == Integer.MIN_VALUE) // 如果是INT最小值
        {
            setNewGameFlow(true);
        }
        else if (isNewGameFlow == 1) // 如果是1
        {
            newGameFlow = true;
        }
        else
        {
            newGameFlow = false;
        }
        // 声音震动
        loadSoundFlags();
        // 分数
        loadScores();
        // 游戏分数
        gameScore = settings.readInt("gameScore"); // 读游戏分数
        if (gameScore == Integer.MIN_VALUE) // 如果是INT最小值
        {
            setGameScore(0);
        }
        //游戏难度
        difficulty = settings.readInt("difficulty"); // 读难度
        if (difficulty == Integer.MIN_VALUE) // 如果是INT最小值
        {
            setDifficulty(1, true); // 置难度
        }
        // 试玩次数
        trialTimes =
            settings.readInt("trialTimes"); // 读试玩次数
        // The trial count defaults to 0 and is written right away so the final flush stores it.
        if (trialTimes == Integer.MIN_VALUE) // 如果是INT最小值
        {
            trialTimes = 0;
            settings.putInt("trialTimes", trialTimes); // 写试玩次数
        }
        saveSettings(); // 保存settings
    }

    /**
     * 试玩是否过期
     */
    public final boolean isTrialExpired()
    {
        // For example, trialTimes 5 without billing is expired; at 4 it is not, and
        // remainingTrials returns 1.
        return !BillingScreen.isBillingActive()
               && trialTimes > 4;
    }

    /**
     * 获得剩余试玩次数
     */
    public final int remainingTrials()
    {
        // Drops to 0 or below once trialTimes reaches 5. BillingScreen only checks whether it is
        // above 0.
        return
            5 - trialTimes;
    }

    /**
     * 增加试玩次数
     */
    public final void incrementTrials()
    {
        // Written and flushed at once so the count survives a restart.
        trialTimes++; // 试玩次数+1
        settings.putInt("trialTimes", trialTimes); // 写试玩次数
        saveSettings(); // 保存settings
    }

    /**
     * 读取分数
     */
    public final void loadScores()
    {
        // The table is reallocated on every call. A row missing either its name or its score is
        // fully replaced by the default row and written back. The flush happens in the
        // saveSettings call at the end of loadSettings.
        scores = new String[scoreCount][2]; // 根据分数数量创建数组
        for (int i = 0; i < scoreCount; i++)
        {
            scores[i][0] = settings.readString("user " + i); // 读取user name
            scores[i][1] = settings.readString("score " + i); // 读取user score
            if (scores[i][0] == null || scores[i][1] == null) // 如果数值非法
            {
                scores[i][0] = defaultScores[i][0]; // 写入默认分数
                scores[i][1] = defaultScores[i][1];
                saveScoreEntry(
                    i, defaultScores[i][0], defaultScores[i][1]
                ); // 存user score
            }
        }
    }

    /**
     * 读取声音震动
     */
    public final void loadSoundFlags()
    {
        int sound = settings.readInt("sound"); // 读声音
        int vibration = settings.readInt("vibration"); // 读振动
        // A stored 1 turns a flag on; any other stored number turns it off. A missing key defaults
        // to on through setSound or setVibration, which also store the value.
        if (sound == Integer.MIN_VALUE) // 如果是INT最小值
        {
            // 默认声音
            setSound(1);
        } 
        else  // 设置声音
        {
            soundEnabled = (sound == 1 ? true : false);
        }
        if (vibration == Integer.MIN_VALUE) // 如果是INT最小值
        {
            // 默认震动
            setVibration(1); // 置振动
            // Returns because setVibration has already set vibrationEnabled.
            return;
        }
        vibrationEnabled = (vibration == 1 ? true : false); // 设置震动
    }

    /**
     * 难度
     */
    public final void setDifficulty(int diff, boolean immediate)
    {
        // With immediate true the difficulty is set and stored, but not flushed. With false it is
        // only recorded as pending and storage is left alone.
        if(immediate){
            // 当前难度
            difficulty = diff; // 置难度
            settings.putInt("difficulty", difficulty); // 写难度
        } else {
            difficultyPending = true;
            pendingDifficulty = diff;
        }
    }

    /**
     * 保存settings
     */
    public final void saveSettings()
    {
        settings.flush(); // Flush
    }

    /**
     * 游戏分数
     */
    public final void setGameScore(int score)
    {
        gameScore = score; // 设置游戏分数
        settings.putInt("gameScore", score); // 写游戏分数
    }

    /**
     * 分数进settings
     */
    public final void saveScoreEntry(
        int pos, String userName, String score
    )
    {
        settings
            .putString(
                "score " + pos, score
            ); // 写用户分数
        // Neither score nor name is flushed here.
        settings.putString(
            "user " + pos, userName
        ); // 写用户
    }

    /**
     * 当前流程
     */
    public final void setFlowIndex(int index)
    {
        // Stored but not flushed; the callers follow up with saveSettings.
        currentGameFlowIndex = index; // 置当前流程
        settings.putInt(
            "currentGameFlowIndex", index
        ); // 写当前流程
    }

    /**
     * 振动
     */
    public final void setVibration(int vibration) // 0 | 1
    {
        // Any nonzero value turns vibration on and the raw value is stored. loadSoundFlags later
        // reads only 1 as on, so a stored 2 comes back as off. setSound behaves the same way.
        vibrationEnabled =
            (vibration == 0 ? false : true); // 0为false，其余为true
        settings.putInt(
            "vibration", vibration
        ); // 写振动
    }

    /**
     * 声音
     */
    public final void setSound(int sound) // 0 | 1
    {
        soundEnabled = (sound == 0 ? false : true);
        settings.putInt(
            "sound", sound
        );// 写声音
    }

    /**
     * 是否新game流程
     */
    private void setNewGameFlow(boolean newGame)
    {
        newGameFlow = newGame; // 置新game流程
        // Starting or ending a new flow also clears flowJumped.
        flowJumped = false;
        settings.putInt(
            "isNewGameFlow", newGame ? 1 : 0
        );// 写新game流程
    }

    /**
     * 取得字体
     */
    public static final FontSet getFont()
    {
        return font;
    }

    /**
     * 取得资源加载器
     */
    public static final ResourceLoader getRenderer()
    {
        return resourceLoader;
    }

    /**
     * 响应Flow
     */
    public final void onFlowItem(FlowItem flowItem)
    {
        openFlowItem(flowItem);
    }

    /**
     * 取得难度
     */
    public static final int getDifficulty()
    {
        // Returns the pending difficulty while one is set; otherwise the stored one.
        if (difficultyPending) {
            return pendingDifficulty;
        }
        else {
            return difficulty; // 难度
        }
    }

    /**
     * 打开指定Flow
     */
    private void openFlowItem(FlowItem flowItems)
    {
        // Chooses a screen by the item's name; a name that matches no branch does nothing. The
        // main menu is told it is new only when no screen is active and the new-flow flag is set.
        // It is not handed to the loading overlay.
        if ("Main Menu".equals(flowItems.name)) // 是主菜单
        {
            GameScreen gameScreen = new StageMenuScreen("Main Menu", activeScreen == null && newGameFlow); // 初始化菜单Screen
            gameScreen.visible = true; // 显示Screen
            gameScreen.active = true; // 激活Screen
            addScreen(gameScreen); // 显示Screen
            setCurrentScreen(gameScreen.screenId); // 设置当前Screen
            setBarTexts(null, null); // 设置软键Icon
        }
        else if ("Stage Map".equals(flowItems.name)) // 是地图
        {
            // The map opens on stage savedFlowIndex/3; for example, 7/3 is 2.
            GameScreen gameScreen = new StageMapScreen(flowItems, savedFlowIndex/3); // 初始化地图Screen
            gameScreen.visible = true; // 显示Screen
            gameScreen.active = true; // 激活Screen
            addScreen(gameScreen); // 显示Screen
            setCurrentScreen(gameScreen.screenId); // 设置当前Screen
            loadingScreen.pendingScreen = (ResultSource) gameScreen; // 设置加载界面的Screen
            setBarTexts(null, null); // 设置软键Icon
        }
        else if ("Introduction".equals(flowItems.name)
                 || "Splash".equals(flowItems.name)) // 是介绍或者splash
        {
            // The introduction gets the Main Menu item along with its own item.
            FlowItem mainMenuItem =
                FlowItem.byName("Main Menu"); // 查找Main Menu
            introScreen =
                new IntroScreen(flowItems, mainMenuItem); // 打开介绍Scene
            introScreen.visible = true; // 显示Screen
            introScreen.active = true; // 激活Screen
            addScreen(introScreen); // 显示Screen
            setCurrentScreen(introScreen.screenId); // 设置当前Screen
            loadingScreen.pendingScreen = introScreen; // 设置加载界面的Screen
            setBarTexts(null, null); // 设置软键Icon
        }
        else if ("NickName".equals(flowItems.name)) // 是分数昵称
        {
            // Only builds the nickname screen without adding it. While this field is set,
            // showNotify and hideNotify hand control to it.
            nickNameScreen =
                new NickNameScreen(
                    this, super.midlet
                ); // 建立昵称Screen
        }
        else if ("ScoreAbout".equals(flowItems.name)) // 是分数显示
        {
            // A covered active screen is removed before the score screen is built.
            if (activeScreen != null) { // 如果有当前激活的Screen
                removeScreen(activeScreen.screenId); // 移除ID
                activeScreen = null;
            }
            
            int intValue = flowItems.getNumber(); // 读取数值
            GameScreen gameScreen =
                new MenuState("ScoreAbout", intValue); //建立分数Screen
            gameScreen.visible = true; // 显示Screen
            gameScreen.active = true; // 激活Screen
            addScreen(gameScreen); // 显示Screen
            setCurrentScreen(gameScreen.screenId); // 设置当前Screen
            loadingScreen.pendingScreen = (ResultSource) gameScreen; // 设置加载界面的Screen
            setBarTexts(MainCanvas.imagePath1, null);
               // 设置软键Icon
        }
        else if ("MiniGame".equals(flowItems.name)) // 是小游戏
        {
            if (activeScreen != null) { // 如果有当前激活的Screen
                removeScreen(activeScreen.screenId); // 移除ID
                activeScreen = null;
            }
            GameScreen2 gameScreen = null;
            int intValue = flowItems.getNumber(); // 读取数值
            boolean isNewGame = flowItems.isNewGame(); // isNewGame
            // Numbers 1 to 4 select the four mini-game classes, matching the values in stageIds.
            switch (intValue) // 判断游戏数值
            {
                case 1: // 游戏1
                    gameScreen =
                        new MiniGameOne(
                            "MiniGame" + intValue, intValue, isNewGame
                        );
                    break;

                case 2: // 游戏2
                    gameScreen =
                        new MiniGameTwo(
                            "MiniGame" + intValue, intValue, isNewGame
                        );
                    break;

                case 3: // 游戏3
                    gameScreen =
                        new GameScene(
                            "MiniGame" + intValue, intValue, isNewGame
                        );
                    break;
                    
                case 4: // 游戏4
                    gameScreen =
                        new GameLevel(
                            "MiniGame" + intValue, intValue, isNewGame
                        );
                    break;
            }
            gameScreen.visible = true; // 显示Screen
            gameScreen.active = true; // 激活Screen
            addScreen(gameScreen); // 显示Screen
            setCurrentScreen(gameScreen.screenId); // 设置当前Screen
            loadingScreen.pendingScreen = gameScreen; // 设置加载界面的Screen
            setBarTexts(null, null); // 设置软键Icon
        }
        else if ("Billing".equals(flowItems.name)) //是billing
        {
            // The overlay is pointed at this screen before it becomes current, and the bar texts
            // are left for its load to set.
            billingScreen = new BillingScreen(false); // 建立billing屏幕
            billingScreen.visible = true; // 显示Screen
            billingScreen.active = true; // 激活Screen
            addScreen(billingScreen); // 显示Screen
            loadingScreen.pendingScreen = billingScreen; // 设置加载界面的Screen
            setCurrentScreen(billingScreen.screenId); // 设置当前Screen
        }
    }

    /**
     * 插入分数数组，根据用户的分数从大到小排列
     */
    public final void insertScore(String[] userScore)
    {
        // Finds the first entry with a strictly lower score, shifts that row and all rows below it
        // down one (dropping the last), and writes the new entry there. With scores 50, 30, 10, a
        // new 30 goes to index 2 and gives 50, 30, 30. A score that beats no entry is not
        // inserted. Scores are parsed with Integer.parseInt.
        for (int i = 0; i < scores.length; i++) // scores数组
        {
            if (Integer.parseInt(scores[i][1]) < Integer.parseInt(userScore[1]))
            {
                for (int j = scores.length - 1; j > i; j--)
                {
                    scores[j][0] = scores[j - 1][0];
                    scores[j][1] = scores[j - 1][1];
                }
                scores[i][0] = userScore[0];
                scores[i][1] = userScore[1];
                return;
            }
        }
    }

    /**
     * 搜索分数数组，根据输人的分数返回在数组中的位置
     */
    public final int findScorePosition(int userScore)
    {
        // Returns the index insertScore would use, or -1 when the score beats no entry. finishFlow
        // skips nickname entry on -1.
        for (int i = 0; i < scores.length; i++) // scores数组
        {
            if (Integer.parseInt(scores[i][1]) < userScore)
                return i;
        }

        return -1;
    }

    /**
     * 设置当前激活的Screen
     */
    public final void setActiveScreen(GameScreen gameScreen)
    {
        // Hides, deactivates and covers the given screen, saves the current left and right key
        // labels, then opens the main menu over it. finishScreen undoes these steps.
        activeScreen = gameScreen; // 激活Screen
        activeScreen.visible = false; // 不显示
        activeScreen.active = false; // 不激活
        coverScreen(gameScreen.screenId); // 遮盖Screen
        softKeys = new String[2]; // 软按键字串
        softKeys[0] = getKeyLabel(-6); // 左键
        softKeys[1] = getKeyLabel(-7); // 右键
        ScreenRouter.routeScreen(
            FlowItem.byName("Main Menu"), null, this
        );
    }

    /**
     * 结束当前Screen
     */
    public final void finishScreen()
    {
        // Only valid after setActiveScreen, since it relies on activeScreen and softKeys. It
        // restores the saved labels and then clears both fields.
        String activeScreenId = activeScreen.screenId; // 当前Screen Id
        activeScreen.visible = true; // 显示
        activeScreen.active = true; // 激活
        activeScreen = null; //当前Screen 为null
        uncoverScreen(activeScreenId); // 恢复当前Screen
        setBarTexts(softKeys[0], softKeys[1]); // 当前bar
        softKeys = null;
    }

    /**
     * 是否有当前激活的Screen
     */
    public final boolean hasActiveScreen()
    {
        if (activeScreen == null) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * 进行流程
     */
    public final void advanceFlow(GameScreen nextScreen)
    {
        // Ignores calls until onScreenHidden resets advancing, so only one step runs per screen
        // hide.
        if(advancing){
            return;
        }
        advancing = true;
        if(activeScreen != null){
            removeScreen(activeScreen.screenId);
            activeScreen = null;
        }
        
        // Without active billing only the first six entries, the first two stages, can run.
        // Reaching index 6 ends the flow through finishFlow.
        int len = flowItems.length;
        if(!BillingScreen.isBillingActive())
        {
            len = 6;
        }
        if (currentGameFlowIndex < len) // 流程未结束
        {
            int flowIndex = currentGameFlowIndex;
            FlowItem currentFlowItem =
                flowItems[currentGameFlowIndex]; 
            runFlowItem(
                currentFlowItem, nextScreen
            );
            // The stored index is rounded down to the first entry of its stage so a restart
            // resumes at the stage map; running index 5 stores 3. After a map jump the saved
            // position is used instead.
            if(backFromMap){
                setFlowIndex((savedFlowIndex/3) * 3);
            }else{
                setFlowIndex((flowIndex/3) * 3); 
            }
            setNewGameFlow(false); // 非新流程
            saveSettings(); // 保存设置
            // Moved forward only after the save, so memory points at the next entry while storage
            // keeps the start of the stage.
            currentGameFlowIndex = ++flowIndex; // 当前流程++
        }
        else
        {
            finishFlow(nextScreen);
        }
    }

    /**
     * Leaves the map for a stage. It remembers the entry just run (current - 1), runs that stage's
     * introduction at index*3+1, and leaves the index on its mini-game. For example, index 2 runs
     * entry 7 and sets the index to 8.
     */
    public final void jumpToStage(GameScreen nextScreen, int index){
        backFromMap = true;
        flowJumped = false;
        savedFlowIndex = currentGameFlowIndex - 1;
        currentGameFlowIndex = index*3+1;
        runFlowItem(flowItems[currentGameFlowIndex], nextScreen);
        currentGameFlowIndex += 1;
    }
    
    /**
     * Swaps the current and saved positions, runs the entry at the restored position and steps
     * past it. The swapped-out position becomes savedFlowIndex for the next trip to the map.
     */
    public final void returnFromMap(GameScreen nextScreen){
        backFromMap = false;
        flowJumped = true;
        int flowIndex = currentGameFlowIndex;
        currentGameFlowIndex = savedFlowIndex;
        savedFlowIndex = flowIndex;
        runFlowItem(flowItems[currentGameFlowIndex], nextScreen);
        currentGameFlowIndex += 1;
    }
    
    /**
     * 结束流程
     */
    public final void finishFlow(GameScreen nextScreen)
    {
        // With billing active, only a flow that has passed the last entry takes the score path. A
        // placing score opens nickname entry; otherwise the score screen opens with scoreIndex -1.
        // Without billing, any index of 3 or more opens the billing screen. In every case the flow
        // goes back to the start, is marked new, the score is zeroed, and everything is flushed.
        if(BillingScreen.isBillingActive())
        {
            if (currentGameFlowIndex >= flowItems.length)
            {
                lastScore = gameScore; // 最后分数
                // 查找分数位置
                if (findScorePosition(lastScore) != -1)
                {
                    runFlowItem(
                        FlowItem.byName("NickName"),
                        nextScreen
                    );
                }
                else
                {
                    MenuState.scoreIndex = -1;
                    runFlowItem(
                        new FlowItem(
                            2,
                            "ScoreAbout",
                            String.valueOf(
                                0
                            ).getBytes(),
                            null
                        ), nextScreen
                    ); // 查看分数
                }
            }
        }
        else
        {
            if (currentGameFlowIndex >= 3)
            {
                runFlowItem(
                    FlowItem.byName("Billing"),
                    nextScreen
                );
            }
        }
        setFlowIndex(0); // 以后的流程
        setNewGameFlow(true); // 是新流程
        setGameScore(0); // 游戏分数为0
        saveSettings(); // 保存设置
    }

    /**
     * 路由Flow
     */
    public final void routeFlowItem(FlowItem flowItem)
    {
        // Clearing the nickname screen first returns showNotify and hideNotify to the base
        // behaviour.
        nickNameScreen = null;
        ScreenRouter.routeScreen(
            flowItem, null, this
        );
    }

    /**
     * 执行指定的flow
     */
    public final void runFlowItem(
        FlowItem flowItem, GameScreen nextScreen
    )
    {
        // The item is prepared before routing. When routing returns 1 the given screen is removed,
        // so callers pass the screen they are leaving.
        flowItem.prepare();
        if (ScreenRouter.routeScreen(
            flowItem, nextScreen, this
        ) == 1)
        {
            if (nextScreen != null)
            {
                // 移除当前Screen
                removeScreen(nextScreen.screenId);
            }
        }
    }

    /**
     * 绘制
     */
    public final void render(Graphics g)
    {
        super.render(g); // 调用父方法
        // The soft-key bars are drawn over the screens except while the loading overlay is in
        // state 4 or 5.
        if (loadingScreen != null
            && loadingScreen.state != 5 &&
            loadingScreen.state != 4)
        {
            drawBars(g); // 绘制底条
        }
    }

    /**
     * 设置底条文字
     */
    public final synchronized void setBarTexts(String left, String right)
    {
        
        // Synchronized together with drawBars, so a repaint never sees labels half replaced. Old
        // label sprites are released before new ones load. A null or blank name leaves that side
        // empty, and drawBars then skips that half of the bar.
        resetSoftKeys(); // 重置软键
        if (leftLabel != null)
        {
            // 释放
            leftLabel.release();
            leftLabel = null;
        }
        if (rightLabel != null) // 右键
        {
            rightLabel.release(); // 释放
            rightLabel = null;
        }
        setSoftLabels(
            left, right
        ); // 设置软键Label
        if (left != null
            && left.trim().length() > 0) // 显示左键
        {
            leftLabel = Sprite.load(left);
            // The left label is centred on the bar's width. The right label is centred on a
            // bar-wide area at the right edge: for width 240, bar 80 and label 40, x = 240 -
            // (80+40)/2 = 180.
            leftLabel.setPosition(
                (bottomBar.width - leftLabel.width) / 2,
                (bottomBar.y + bottomBar.height / 2) -
                (leftLabel.height / 2)
            ); // 设置底部位置
        }
        if (right != null
            && right.trim().length() > 0) // 显示右键
        {
            rightLabel = Sprite.load(right);
            rightLabel.setPosition(
                getWidth()
                - (bottomBar.width + rightLabel.width)
                / 2,
                (bottomBar.y + bottomBar.height / 2) -
                (rightLabel.height / 2)
            ); // 设置底部位置
        }
    }

    /**
     * 绘制底条
     */
    public final synchronized void drawBars(Graphics g)
    {
        // Drawn unmirrored at the left and mirrored at the right edge, each half only when its
        // label exists.
        int barY = getHeight() - bottomBar.height;
        if (leftLabel != null)
        {
            bottomBar.setMirrored(false); // 不翻转
            bottomBar.setPosition(
                0, barY
            ); // 设位置
            bottomBar.draw(g); // 绘制
            leftLabel.draw(g); // 绘制左键
        }
        if (rightLabel != null) // 右键
        {
            bottomBar.setMirrored(true); // 翻转
            bottomBar.setPosition(
                getWidth() - bottomBar.width, barY
            ); // 宽度和-底部条=位置
            bottomBar.draw(g); // 绘制
            rightLabel.draw(g); // 绘制
        }
    }

    /**
     * 当1个Screen被移除
     */
    public final void onScreenHidden()
    {
        super.onScreenHidden(); // 屏幕隐藏
        
        // The loading overlay becomes current only if noScreenInUse finds no other screen entry in
        // the 3 to 7 range, and only while the overlay is not in state 4 or 5.
        if(noScreenInUse() && loadingScreen.state != 5 &&
           loadingScreen.state != 4){
            setCurrentScreen(loadingScreen.screenId);
        }
        // Clears the router's visited record and lets advanceFlow run again.
        ScreenRouter.clearVisited();
        advancing = false;
    }
    
    /**
     * Reads screen entries as {id, number} pairs. Another entry with a number from 3 to 7 makes it
     * return false. If the overlay is in state 4 or 5 at that moment, its record is updated first,
     * and any exception from that is ignored.
     */
    private boolean noScreenInUse(){
        String[][] entries = getScreenEntries();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][0] != null &&
                !entries[i][0].equals(loadingScreen.screenId) &&
                Integer.parseInt(entries[i][1]) >= 3 &&
                Integer.parseInt(entries[i][1]) <= 7
                ) {
                try{
                    if(loadingScreen.state == 5 ||
                       loadingScreen.state == 4){
                        updateScreenRecord(loadingScreen.screenId);
                    }
                }catch(Exception e){
                    // NOP
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 返回强制换行后的字符串
     */
    public static final String replaceLineBreaks(String input)
    {
        // Each pass replaces the first remaining marker with a newline, stopping when none is
        // left. The number of passes is capped by the input's length. For example, with marker
        // "|n", "a|nb|nc" becomes "a\nb\nc" after two passes.
        String marker = lineBreak; // 换行标记
        String newline = "\n"; // 换行符
        int i = 0;
        String srcString = input; // 复制下来
        for (; i < input.length(); i++) // i开始，并且i小于输入字串长度的时候
        {
            int tagIndex = srcString.indexOf(marker); // 标签索引,在srcString中搜索marker
            if (tagIndex >= 0)
            {
                // 替换标记
                srcString =
                    new StringBuffer()
                     .append(
                         srcString.substring(
                             0, tagIndex
                         )
                     ).append(newline)
                     .append(
                         srcString.substring(
                             tagIndex + marker.length(),
                             srcString.length()
                         )
                     ).toString();
            }
            else
            {
                break;
            }
        }

        return srcString;
    }

    /**
     * 读取声音
     */
    public final void loadSound(String name)
    {
        try
        {
            // Any loading error is swallowed, so missing audio never stops the game.
            soundPlayer.getPlayer(name); // 声音文件
            return;
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * 设置音乐
     */
    public final void setMusic(
        String name
    )
    {
        // Remembers the name for playMusic and prepares it now; playback does not start.
        pendingMusic = name; // 音乐
        loadSound(name); // 读取
    }

    /**
     * 播放声音
     */
    public final void playSound(
        String name, int repeat
    )
    {
        // Null names are ignored. soundEnabled is passed on to the player rather than checked
        // here.
        if (name != null)
        {
            soundPlayer.play(
                name, soundEnabled, 0x64, repeat
            ); // 播放
        }
    }

    /**
     * 播放待播放的音乐
     */
    public final void playMusic()
    {
        // Plays pendingMusic again with repeat -1. playSound does nothing if pendingMusic is null.
        playSound(pendingMusic, -1); // 播放(-1)
    }

    /**
     * 暂停音乐
     */
    public final void pauseMusic()
    {
        soundPlayer.pause(); // 暂停
    }

    /**
     * 停止并清除音乐
     */
    public final void stopMusic()
    {
        // pendingMusic is cleared so a later playMusic does nothing until setMusic runs again.
        pendingMusic = null; // 清空音乐
        soundPlayer.stop(); // 声音player停止
    }

    /**
     * 显示的时候
     */
    public final void showNotify()
    {
        // While a nickname screen exists, showing the canvas shows that screen instead of the base
        // handling. hideNotify likewise skips the base handling.
        if (nickNameScreen == null) // 昵称为空
        {
            super.showNotify(); // 调用父显示方法
        }
        else
        {
            nickNameScreen.show(); // 显示昵称Screen
        }
    }

    /**
     * 移除的时候
     */
    public final void hideNotify()
    {
        if (nickNameScreen == null)
        {
            super.hideNotify(); // 调用隐藏方法
        }
    }

    /**
     * 程序暂停
     */
    public static final void sleepBriefly()
    {
        // Blocks the calling thread for about 250 ms. An interrupt ends the wait early and is
        // ignored.
        try
        {
            // 程序暂停250ms
            Thread.sleep(250L);
        }
        catch (
            InterruptedException interruptedException
        )
        {
        }
    }


}
