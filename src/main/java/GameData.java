// 游戏数据类，包含游戏运行所需的各类静态数据（文本、图片坐标、属性表等）
public final class GameData {
    // 记录byte常量定义时的递增序号，从1开始
    private static byte nextConstant = 1;

    /**
     * The game states that CarCanvas.gameState holds. 0 is the intro and -1 means no next state, so
     * neither is declared here. Static initializers run in textual order, so this counter gives
     * STATE_LOADING 1, STATE_MENU 2 and so on up to STATE_EXIT 18, and leaves nextConstant at 19.
     * Inserting, removing or moving a line renumbers every state below it. These fields are not
     * compile-time constants, so they cannot be used as switch case labels. A byte counter would
     * wrap to -128 after 127 codes.
     */
    public static final byte STATE_LOADING = (byte) nextConstant++;  // 状态：加载进度条，值为1
    public static final byte STATE_MENU = (byte) nextConstant++;  // 状态：主菜单，值为2
    public static final byte STATE_CAR_SHOP = (byte) nextConstant++;  // 状态：赛车购买，值为3
    public static final byte STATE_UPGRADE = (byte) nextConstant++;  // 状态：赛车强化，值为4
    public static final byte STATE_RACE = (byte) nextConstant++;  // 状态：比赛，值为5
    public static final byte STATE_STORY_INTRO = (byte) nextConstant++;  // 状态：故事模式各站介绍，值为6
    public static final byte STATE_CHARACTER_SELECT = (byte) nextConstant++;  // 状态：角色选择，值为7
    public static final byte STATE_FREE_RACE_SETUP = (byte) nextConstant++;  // 状态：自由模式设置，值为8
    public static final byte STATE_CHALLENGE_LIST = (byte) nextConstant++;  // 状态：任务列表，值为9
    public static final byte STATE_TITLE = (byte) nextConstant++;  // 状态：标题画面，值为10
    public static final byte STATE_CAR_SELECT = (byte) nextConstant++;  // 状态：车库选车，值为11
    public static final byte STATE_MUSIC_PROMPT = (byte) nextConstant++;  // 状态：音乐开关提示，值为12
    public static final byte STATE_DEMO_RACE = (byte) nextConstant++;  // 状态：演示比赛，值为13
    public static final byte STATE_PROLOGUE = (byte) nextConstant++;  // 状态：开场剧情文字，值为14
    public static final byte STATE_ENDING = (byte) nextConstant++;  // 状态：结局文字，值为15
    public static final byte STATE_UNLOCK = (byte) nextConstant++;  // 状态：获得新车辆，值为16
    public static final byte STATE_MORE_GAMES = (byte) nextConstant++;  // 状态：更多游戏，值为17
    /**
     * nextConstant is private and the static block below never reads or writes it, so no code
     * outside these initializers can shift the numbering at run time.
     */
    public static final byte STATE_EXIT = (byte) nextConstant++;  // 状态：退出游戏链接，值为18
    public static String[] introTexts; // 卡丁车大赛各站的剧情介绍文字，共11条
    public static String[] characterNames; // 角色名字（索引0~7）
    public static String[] controlGuideTexts; // 帮助说明文本：操作介绍与名词解释，共2段
    public static String[] itemTexts; // 道具介绍文本，共6条
    public static String moreGamesLabel; // 更多游戏标题字符串
    public static String[] helpMenuLabels; // 帮助菜单中的三个按钮标签（如：操作介绍、名词解释、道具介绍）
    public static String helpLabel; // 帮助标题
    public static String copyrightNotice; // 版权信息公告
    public static String[] musicOptions; // 音乐开关提示，共2条
    public static String volumeLabel; // 音量设置标签（中文“音量：”）
    public static String exitMatchPrompt; // 退出比赛提示信息（确认是否退出）
    public static String quitGamePrompt; // 退出游戏提示信息
    public static String quitLabel; // 退出按钮标签
    public static String returnMenuPrompt; // 返回主菜单提示信息
    public static String newGameLabel; // 新游戏按钮标签
    public static String confirmLabel; // 确认按钮标签
    public static String backLabel; // 返回按钮标签
    public static String yesLabel; // “是”选项标签
    public static String noLabel; // “否”选项标签
    public static String menuLabel; // “菜单”功能标签
    public static String[] carShopMenu; // 赛车商店菜单项：赛车购买、赛车强化
    public static String continueLabel; // 继续游戏选项
    public static String skipLabel; // 跳过选项
    public static String pauseLabel; // 暂停选项
    public static String quitGameLabel; // 退出游戏选项
    public static String restartLabel; // 重新开始选项
    public static String rankingLabel; // 排行榜标题
    public static String notEnoughCoinsText; // 金币不足提示
    public static String purchaseSuccessText; // 购买成功提示
    public static String alreadyPurchasedText; // 已购买提示
    public static String dashText; // 分隔符“－”
    public static String stageRewardText; // 关卡通关奖励提示
    public static String coinText; // 金币文本
    public static String confirmPurchaseText; // 确认购买提示文本
    public static String[] retryOptions; // 选项：再战一次、返回角色界面、返回主菜单
    public static String[] mainMenuOptions; // 菜单选项：游戏帮助、游戏设置、回主菜单、退出比赛
    public static String[] settingsOptions; // 设置选项：音量设置、按键设置
    public static String[] retryPromptTexts; // 重试提示文本：是否重新挑战、返回大地图
    public static String[] taskResultTexts; // 任务结果提示：任务通过/失败
    public static String[] rankingHeaders; // 排行榜表头：名次、时间、玩家名
    public static String[] midiPaths; // MIDI音乐文件路径
    public static String newGameWarning; // 新游戏警告提示文本
    public static String[] challengeRules; // 任务条件说明文本片段
    public static String[] keyMenuOptions; // 按键说明文本
    public static String skipKeyLabel; // 跳过按键提示标签
    public static String totalLabel; // “总金额：”标签
    public static String rewardTimeText; // “奖励3秒时间”提示文本
    public static String newCarText; // “获得新车辆”提示文本
    public static String[] guideTexts; // 菜单说明文本，共15条
    public static String productIdentifier; // 标识字符串
    public static String rankingStoreName; // 标识字符串
    public static final short[][] carStats;  // 8辆赛车的属性值（每辆4项）
    /**
     * Final tables like this one must be assigned exactly once, which the static block does. Final
     * fixes only the array reference, so any class can still overwrite elements. The non-final
     * tables can also be replaced as a whole.
     */
    public static final int[] carPrices;
    public static final byte[][] carUpgrades;
    public static final short[] carPriceTable;
    public static final byte[] carLevelIndex;
    public static final byte[][] trackSegments;
    public static final short[][] stageRewards;
    public static final byte[][] rewardTable;
    public static final byte[] menuLabelOrder;
    public static short[][] buttonRects;
    public static short[][] panelRects;
    public static short[][] spriteRects;
    /**
     * As a byte table, every element here lies between -128 and 127, so a coordinate of 128 or
     * more must sit in a short table such as spriteRects. The same limit holds for each byte[][]
     * and byte[][][] field in this class.
     */
    public static byte[][] iconRects;
    public static short[][] menuRects;
    public static short[][] trackRects;
    public static byte[][] hudRects;
    public static byte[][] digitRects;
    public static byte[][] fontRects;
    public static short[][] labelRects;
    public static byte[][] pickupRects;
    public static short[][] progressRects;
    public static short[][] carRects;
    public static short[][] badgeRects;
    public static byte[][] numberRects;
    public static final short[][] tileRects;
    public static final byte[][] bannerRects;
    public static short[][] mapPoints; // 大地图上各站的坐标
    public static short[][] backgroundRects;
    public static byte[][] finishRects;
    public static byte[][] signRects;
    public static short[][] trackTileRects;
    public static byte[][] ribbonRects;
    public static final short[][] roadRects;
    public static final short[][][] animFrames;
    public static final short[][] obstacleRects;
    public static final byte[][] playerRects;
    public static final byte[][] opponentRects;
    public static final byte[][][] sceneryFrames;
    public static final byte[][] smokeRects;
    public static final byte[][] coinRects;
    public static short[][] lapRects;
    public static String[] challengeDescriptions; // 任务说明文本，共30条
    public static byte[] challengeLevels;
    public static byte[][] eventScripts;
    public static int[][] scoreThresholds;
    public static byte[][] stageIndexes;
    public static final String[] skillDescriptions; // 角色技说明列表
    public static byte[][] pickupTypes;
    public static byte[][] difficultyParams;
    public static byte[][] thresholdTable;
    public static byte[][] opponentTiers;
    public static byte[] accuracyValues;
    public static byte[][] carSpriteRects;
    public static byte[][] cursorRects;
    public static byte[][][] animationData;
    public static short[][][] animationData2;
    public static short[][] frameRects;
    public static short[][] pickupFrames;
    public static byte[][] effectFrames;
    public static short[][] priceTable;
    public static short[][] offsetTable;
    public static byte[][] lightRects;
    public static byte[][] shadowRects;
    public static short[][] flagRects;
    public static byte[][] markerRects;
    public static byte[][] bannerFrameRects;
    public static short[][] tunnelRanges;
    public static byte[] gainValues;
    public static int bgColorOne; // 颜色值1（RGB）
    public static int bgColorTwo; // 颜色值2（RGB）
    public static short[][] layoutRects;

    static {
        String[] statLabels = {"马力:", "加速度:", "操控:", "耐久:"};
        byte[] statWidths = {4, 11, 18, 12};

        // Eleven entries. Entry 0 is the opening text. Entries 1 to 8 each describe one stage and
        // end with a line after \n giving its win condition. The sentence that breaks off after 最终
        // at the end of entry 9 continues at the start of entry 10, so any text drawn between them
        // falls mid-sentence.
        introTexts = new String[]{ // 卡丁车大赛各站的剧情介绍文字，共11条
                "又到了春暖花开的时节，水果小镇的大伙们也随之沸腾了起来，因为一年一度的卡丁车大赛开幕在即。本届的卡丁车大赛将进行八个大站的角逐，谁能最终获得胜利，赢取水果小镇神秘的礼物和车王的称号，让我们拭目以待吧！",
                "卡丁车大赛的第一站，也是赛道难度最简易的一站。随着观众们的欢呼声四起，各位赛车手们已蓄势待发，那么让我们一起迎接这第一场揭幕战吧！\n胜利条件：前5名的成绩跑完全程",
                "卡丁车大赛的第二站，惬意的塔塔森林赛道。本赛道中赛车手们将在茂密的丛林中来回穿梭，如何巧妙的通过一个个发卡弯道将成为赛车手们需要克服的最大难题。\n胜利条件：前3名的成绩跑完全程",
                "卡丁车大赛的第三站，险要的香蕉峡谷赛道。本站中高抖的山峰，崎岖的赛道将成为阻止赛车手们前进的最大阻碍。\n胜利条件：前3名的成绩跑完全程",
                "卡丁车大赛的第四站，华丽的南极雪原赛道。引入眼帘的是遍地白色美景，漫天飘散着的雪花。这些美景无时无刻不诱惑着赛车手们，也许本站的最大难点就是如何克服这些美景吧！\n胜利条件：前2名的成绩跑完全程",
                "卡丁车大赛的第五站，未知的迷幻丛林赛道。本届大赛中采用的最新赛道，也正因为如此从来没人在这个赛道上行驶过，不过却传言其中就像迷宫一样。究竟是否和传言一样，让我们一起揭晓吧。\n胜利条件：前2名的成绩跑完全程",
                "卡丁车大赛的第六站，诡异的恐怖墓穴赛道。遍地的十字架与墓碑，空中漂浮着的幽灵……这一切挑战的并不是各位选手的赛车技巧，而将是他们勇敢的胆识。\n胜利条件：第1名的成绩跑完全程",
                "卡丁车大赛的第七站，恐怖的死亡山谷赛道。本是常年被封闭的地方，因为这次比赛才被临时开启，只有真正的勇敢者才能踏上这里。一起努力吧！穿过这里就可到达最终站了。\n胜利条件：第1名的成绩跑完全程",
                "卡丁车大赛的最终站，神秘的沙漠之洲金字塔赛道。神秘的埃及金字塔和狮身人面像……随处可见，到底谁将成为本届大赛的卡丁车王让我们拭目以待吧！\n胜利条件：第1名的成绩跑完全程",
                "场面到达了最高潮，水果小镇的大伙们再次沸腾起来！最终",
                "选手在沙漠之洲赛道获得了本届大赛的最终胜利，同时也获得了水果小镇车王的称号。至此本届卡丁车大赛圆满结束。让我们一同期待来年春暖花开之时新一轮的“激动”吧！"
        };
        // Eight names, the same count as skillDescriptions, carStats rows and mapPoints.
        characterNames = new String[]{"瓜瓜", "橙橙", "檬檬", "桃桃", "莓莓", "果果", "串串", "芒芒"}; // 角色名字（索引0~7）
        // Entry 0 is a heading line followed by one line per key and ends with a trailing \n.
        // Entry 1 alternates a term line ending in a full-width colon with the line that explains
        // it.
        controlGuideTexts = new String[]{ // 帮助说明文本：操作介绍与名词解释，共2段
                "操作介绍\n触屏左键：赛车向左移动\n触屏右键：赛车向右移动\n触屏1/3键：道具切换\n触屏中键：道具释放\n触屏下键：刹车\n触屏上键：氮气加速\n触屏L键：菜单\n触屏R键：暂停\n",
                "圈数：\n当前关卡需要跑的圈数，通常为3圈（自由模式中可选择圈数）\n时间：\n当前跑本关用的时间，随时记录中，单圈最快成绩将会记录在排行榜中。\n道具：\n通过道具箱获得的道具，有攻击和辅助作用等。\n角色技：\n每个人物的特殊技能，本作中的角色技都为被动效果。\n氮气加速：\n可使赛车速度达到上限，持续5秒钟，氮气值随着时间的流逝会慢慢增加，或使用氮气瓶增加。\n赛车-马力：\n车子在正常情况下的最大时速与氮气发动后的最大速度。\n赛车-操控：\n车子的拐弯性能。（此项属性越高在相同时间内车子拐弯角度越大）\n赛车-耐久：\n关系到车子的冲撞能力。\n赛车-加速度：\n车速提升到最大速度所需要的时间。"
        };
        // Each text starts with @ and its own index, 0 to 5, on a line of its own, then the item
        // name, a colon and its effect, ending in \n.
        itemTexts = new String[]{ // 道具介绍文本，共6条
                "@0\n防护罩:使用后可使赛车在5秒内处于无敌状态。\n",
                "@1\n氮气瓶:使用后可增加车辆50%的氮气值。\n",
                "@2\n猪猪炸弹:可将瞄准中的前方一名对手炸飞。\n",
                "@3\n时间沙漏:可使所有人物速度将为一半，持续时间3秒（防护罩无法防御）。\n",
                "@4\n达达龟壳:可攻击到前方任意角色（无需瞄准）。\n",
                "@5\n地雷:使用后将会扔在地上，其他车辆靠近后则会被炸飞。\n"
        };
        moreGamesLabel = "更多游戏"; // 更多游戏标题字符串
        // Label 0 is also the first line of controlGuideTexts[0].
        helpMenuLabels = new String[]{"操作介绍", "名词解释", "道具介绍"}; // 帮助菜单中的三个按钮标签（如：操作介绍、名词解释、道具介绍）
        helpLabel = "帮助说明"; // 帮助标题
        copyrightNotice = "星辰游戏为《疯狂水果卡丁车》游戏的软件著作权人。星辰游戏公司授权晨光科技公司在中国大陆从事本游戏的商业运营。晨光科技公司同时负责处理本游戏运营的相关客户服务及技术支持\n客服电话：010-55550100\n客服邮箱：service@publisher.example\n"; // 版权信息公告
        // Entry 0 is the question and entry 1 is the note that goes with it.
        musicOptions = new String[]{"是否开启音乐？", "关闭音乐会提升游戏效果"}; // 音乐开关提示，共2条
        volumeLabel = "音量："; // 音量设置标签（中文“音量：”）
        exitMatchPrompt = "确定退出比赛,返回主菜单?"; // 退出比赛提示信息（确认是否退出）
        quitGamePrompt = "确定要退出游戏？"; // 退出游戏提示信息
        quitLabel = "退出"; // 退出按钮标签
        returnMenuPrompt = "确定返回主菜单?"; // 返回主菜单提示信息
        newGameLabel = "新游戏"; // 新游戏按钮标签
        confirmLabel = "确定"; // 确认按钮标签
        backLabel = "返回"; // 返回按钮标签
        yesLabel = "是"; // “是”选项标签
        noLabel = "否"; // “否”选项标签
        menuLabel = "菜单"; // “菜单”功能标签
        carShopMenu = new String[]{"赛车购买", "赛车强化"}; // 赛车商店菜单项：赛车购买、赛车强化
        continueLabel = "继续游戏"; // 继续游戏选项
        skipLabel = "跳过"; // 跳过选项
        pauseLabel = "暂停"; // 暂停选项
        quitGameLabel = "退出游戏"; // 退出游戏选项
        restartLabel = "重新开始"; // 重新开始选项
        rankingLabel = "排行榜"; // 排行榜标题
        notEnoughCoinsText = "金币不足"; // 金币不足提示
        purchaseSuccessText = "购买成功"; // 购买成功提示
        alreadyPurchasedText = "已购买"; // 已购买提示
        // A full-width dash (U+FF0D), not the ASCII hyphen, so a search for '-' will not match it.
        dashText = "－"; // 分隔符“－”
        stageRewardText = "过关奖励:"; // 关卡通关奖励提示
        coinText = "金"; // 金币文本
        confirmPurchaseText = "是否确定购买？"; // 确认购买提示文本
        retryOptions = new String[]{"再战一次", "返回角色界面", "返回主菜单"}; // 选项：再战一次、返回角色界面、返回主菜单
        mainMenuOptions = new String[]{"游戏帮助", "游戏设置", "回主菜单", "退出比赛"}; // 菜单选项：游戏帮助、游戏设置、回主菜单、退出比赛
        settingsOptions = new String[]{"音量设置", "按键设置"}; // 设置选项：音量设置、按键设置
        // Entry 0 ends with a space after the question mark.
        retryPromptTexts = new String[]{"是否重新挑战? ", "返回大地图"}; // 重试提示文本：是否重新挑战、返回大地图
        // Both results carry one space on each side, so the two strings have equal length.
        taskResultTexts = new String[]{" 任务通过 ", " 任务失败 "}; // 任务结果提示：任务通过/失败
        rankingHeaders = new String[]{"名次", "时间", "玩家名"}; // 排行榜表头：名次、时间、玩家名
        // All four paths start with /. When they are loaded through Class.getResourceAsStream,
        // that leading slash resolves them from the classpath root instead of from the class's
        // package.
        midiPaths = new String[]{"/midi/1.mid", "/midi/2.mid", "/midi/3.mid", "/midi/4.mid"}; // MIDI音乐文件路径
        newGameWarning = "警告:新游戏将清除故事模式记录，是否继续?"; // 新游戏警告提示文本
        // Ten fragments that go around numbers. Entries 0 and 1 put a limit in seconds between
        // 规定时间： and s, and 2 and 3 go around a collision count. Entry 6 starts a coin requirement
        // and 7 is a slash between two figures, while 8 and 9 go around a place. Entry 4 is a
        // prefix on its own and 5 is a complete phrase.
        challengeRules = new String[]{"规定时间：", "s", "发生碰撞：", "次", "攻击对手：", "需获得第一名", "金币需求：", "/", "需获得前", "名"}; // 任务条件说明文本片段
        keyMenuOptions = new String[]{"触屏中键使用道具", "触屏上键氮气加速", "按0键使用技能", "触屏1/3键切换道具"}; // 按键说明文本
        skipKeyLabel = "按任意键跳过"; // 跳过按键提示标签
        totalLabel = "总金额："; // “总金额：”标签
        rewardTimeText = "奖励3秒时间"; // “奖励3秒时间”提示文本
        newCarText = "获得新车辆"; // “获得新车辆”提示文本
        // Fifteen entries. Entries 0 to 8 each describe one menu choice, and 9 and 10 describe the
        // two carShopMenu choices in that array's order. Entries 11 to 13 are general remarks, and
        // 14 is only a heading ending in a colon.
        guideTexts = new String[]{ // 菜单说明文本，共15条
                "可自由选择对战双方的角色和游戏场景。",
                "选择喜欢的角色进行8大关卡的依次挑战。",
                "通过完成不同的任务来获得丰厚的金币奖励。",
                "猪猪商城中包括赛车购买，赛车改装两大选项。",
                "记录玩家每个场景排名前5的最好成绩。",
                "控制音乐的开关。",
                "游戏的操作介绍，道具说明以及部分名词解释。",
                "开发商和运营商的相关信息。",
                "退出游戏。",
                "利用得到的金币可购买各种车辆。",
                "利用得到的金币可对已购买车辆的各项属性进行强化。",
                "各角色不但形象不同，且都有自己独有的特技。",
                "可在猪猪商城中购买各式各样的新品赛车。",
                "任务的难度越高可获得的奖励金币也将越多。",
                "温馨提示:"
        };
        productIdentifier = "zhuzhugame"; // 标识字符串
        rankingStoreName = "zhuzhurand"; // 标识字符串

        // Eight rows of four shorts, the same count as carPrices. Row 7 holds 350 in all four
        // columns, the highest value in each column.
        carStats = new short[][]{
                {200, 190, 200, 200},
                {235, 225, 210, 220},
                {220, 220, 240, 195},
                {225, 225, 230, 220},
                {265, 245, 230, 240},
                {240, 245, 265, 215},
                {270, 270, 275, 265},
                {350, 350, 350, 350}
        };

        // Declared int because 300000 in the last slot exceeds Short.MAX_VALUE, 32767. There are
        // eight entries, the same count as carStats rows, and the three at indexes 0, 3 and 6 are
        // 0.
        carPrices = new int[]{0, 20000, 20000, 0, 50000, 50000, 0, 300000};
        // Eight rows of four bytes, the same shape as carStats. Row 7 is all zeros, and
        // carPriceTable[7] is 0 as well.
        carUpgrades = new byte[][]{
                {5, 5, 5, 5},
                {8, 6, 6, 6},
                {6, 7, 7, 6},
                {7, 7, 7, 7},
                {9, 7, 7, 7},
                {7, 8, 8, 7},
                {9, 9, 9, 9},
                {0, 0, 0, 0}
        };
        // Eight values, all within short range. They never fall from 300 up to 2000 and are
        // followed by a final 0.
        carPriceTable = new short[]{300, 500, 500, 500, 1000, 1000, 2000, 0};
        // One entry per story level. The race scene takes it modulo 6 as the track and field
        // index, so 7 gives track 1 and 8 gives track 2.
        carLevelIndex = new byte[]{0, 1, 2, 3, 7, 4, 8, 5};

        // Eight rows of ten bytes, the same row count as carStats, with every value between 0 and
        // 7.
        trackSegments = new byte[][]{
                {0, 0, 0, 0, 0, 1, 2, 1, 0, 5},
                {0, 0, 0, 0, 1, 2, 2, 1, 0, 3},
                {0, 0, 0, 1, 1, 2, 3, 2, 1, 3},
                {0, 0, 1, 2, 3, 4, 5, 3, 1, 2},
                {0, 1, 2, 3, 3, 4, 5, 4, 1, 2},
                {1, 2, 3, 4, 4, 5, 5, 5, 1, 1},
                {1, 2, 3, 4, 4, 5, 5, 6, 2, 1},
                {1, 2, 3, 3, 4, 5, 6, 7, 3, 1}
        };

        // Eight rows of two shorts in which the second value is always five times the first, e.g.
        // 100 and 500 in row 0 and 1500 and 7500 in row 7. The first value climbs by 150 per row
        // up to 1000, then jumps by 500.
        stageRewards = new short[][]{
                {100, 500},
                {250, 1250},
                {400, 2000},
                {550, 2750},
                {700, 3500},
                {850, 4250},
                {1000, 5000},
                {1500, 7500}
        };

        // Seven rows of three bytes. Within each row the values never rise from left to right,
        // e.g. {4, 3, 1} in row 3 and {7, 7, 2} in row 6.
        rewardTable = new byte[][]{
                {4, 1, 0},
                {4, 1, 0},
                {4, 2, 0},
                {4, 3, 1},
                {6, 4, 1},
                {6, 5, 2},
                {7, 7, 2}
        };

        // Holds each number from 0 to 9 exactly once, so it is a reordering of ten indexes with no
        // repeats.
        menuLabelOrder = new byte[]{1, 9, 0, 2, 4, 3, 5, 6, 7, 8};

        // Each entry is only an x, y pair. They form two rows of four, with x stepping by 51 (81,
        // 132, 183, 234) and y at 54 and 107.
        buttonRects = new short[][]{
                {81, 54}, {132, 54}, {183, 54}, {234, 54},
                {81, 107}, {132, 107}, {183, 107}, {234, 107}
        };

        // Rows differ in length: the first two have two values and the last has four. Reading
        // index 2 or 3 of row 0 or row 1 throws ArrayIndexOutOfBoundsException.
        panelRects = new short[][]{{135, 25}, {30, 188}, {151, 197, 150, 90}};

        spriteRects = new short[][]{
                {1, 3, 45, 23}, {1, 31, 46, 25}, {1, 171, 45, 26}, {1, 144, 45, 25},
                {2, 87, 43, 26}, {2, 60, 43, 25}, {4, 116, 40, 25}, {1, 200, 45, 24}
        };

        iconRects = new byte[][]{{0, 3, 19, 19}, {21, 1, 21, 21}, {42, 0, 22, 23}, {65, 0, 32, 28}};

        // Seventeen x, y pairs: one lone point, then two rows of four at y 150 and 178. After that
        // come two columns at x 90 and 168, each with y at 205, 223, 241 and 260.
        menuRects = new short[][]{
                {61, 45}, {135, 150}, {165, 150}, {195, 150},
                {222, 150}, {135, 178}, {165, 178}, {195, 178},
                {222, 178}, {90, 205}, {90, 223}, {90, 241},
                {90, 260}, {168, 205}, {168, 223}, {168, 241},
                {168, 260}
        };

        // Eight entries stacked down a strip near x 1. Each is about 20 high and 90 wide, and y
        // rises from 0 to 149.
        trackRects = new short[][]{
                {1, 0, 90, 20}, {1, 21, 90, 21}, {1, 42, 90, 20}, {1, 63, 90, 20},
                {1, 85, 91, 19}, {1, 105, 90, 21}, {1, 128, 90, 19}, {2, 149, 89, 19}
        };

        // Entries 1 and 2 share x 8 and the size 80 by 8, and their y values differ by 9.
        hudRects = new byte[][]{{0, 0, 96, 12}, {8, 13, 80, 8}, {8, 22, 80, 8}};
        digitRects = new byte[][]{{0, 0, 54, 16}, {0, 16, 54, 16}, {0, 32, 54, 14}, {1, 47, 52, 14}};
        fontRects = new byte[][]{{0, 0, 14, 14}, {15, 1, 12, 12}, {28, 1, 12, 12}};

        // Seven x, y pairs: one lone point and two columns of three at x 82 and x 164.
        labelRects = new short[][]{
                {54, 59}, {82, 145}, {82, 191}, {82, 237},
                {164, 137}, {164, 184}, {164, 231}
        };

        pickupRects = new byte[][]{{0, 0, 7, 11}, {8, 0, 7, 11}, {16, 0, 7, 11}};

        // Four pairs sharing y 47, with x at 0, 47, 94 and 141, a step of 47.
        progressRects = new short[][]{{0, 47}, {47, 47}, {94, 47}, {141, 47}};

        // Four 52 by 51 frames side by side, with entry i starting at x = 52 × i.
        carRects = new short[][]{
                {0, 0, 52, 51}, {52, 0, 52, 51}, {104, 0, 52, 51}, {156, 0, 52, 51}
        };

        // The first six rows are x, y pairs and the last has four values, so only row 6 supports
        // index 2 or 3.
        badgeRects = new short[][]{
                {12, 15}, {67, 44}, {20, 8}, {91, 4},
                {7, 22}, {37, 4}, {27, 33, 2, 33}
        };

        // Eleven entries, each 13 high. Entries 1 to 9 run left to right from x 1 to x 92, while
        // entry 0 sits further right at 104 and entry 10 at 116. coinRects keeps the same order,
        // with entry 0 at 104 and entry 10 at 115.
        numberRects = new byte[][]{
                {104, 1, 10, 13}, {1, 1, 5, 13}, {7, 1, 10, 13}, {18, 1, 9, 13},
                {29, 1, 11, 13}, {42, 1, 11, 13}, {55, 1, 10, 13}, {67, 1, 10, 13},
                {80, 1, 10, 13}, {92, 1, 10, 13}, {116, 1, 7, 13}
        };

        tileRects = new short[][]{
                {1, 1, 20, 34}, {28, 1, 23, 33}, {58, 0, 23, 34},
                {5, 36, 69, 41}, {84, 2, 30, 31}, {83, 39, 31, 31}
        };

        bannerRects = new byte[][]{{0, 0, 34, 18}, {43, 1, 67, 17}, {2, 23, 43, 23}};

        mapPoints = new short[][]{
                {110, 57}, {83, 188}, {53, 287}, {208, 246},
                {366, 236}, {446, 204}, {430, 94}, {348, 26}
        };

        backgroundRects = new short[][]{
                {0, 0, 17, 17}, {18, 0, 18, 13}, {37, 0, 17, 17}, {0, 18, 13, 17},
                {0, 36, 17, 17}, {18, 36, 18, 17}, {37, 36, 17, 17}, {37, 18, 17, 17}
        };

        finishRects = new byte[][]{{0, 0, 17, 10}, {0, 10, 10, 17}};
        signRects = new byte[][]{{1, 0, 42, 15}, {0, 15, 39, 14}, {1, 29, 41, 14}};

        // Twenty-one entries. The first ten form a strip about 24 high along the top of the area,
        // and the rest are larger areas lower down or further right.
        trackTileRects = new short[][]{
                {0, 0, 20, 24}, {20, 1, 12, 23}, {32, 0, 20, 24}, {52, 0, 18, 24},
                {71, 0, 22, 24}, {93, 0, 18, 24}, {112, 0, 18, 24}, {130, 0, 20, 24},
                {150, 0, 19, 24}, {169, 0, 20, 24}, {104, 84, 62, 36}, {0, 24, 78, 30},
                {81, 24, 74, 30}, {0, 54, 106, 30}, {107, 55, 107, 29}, {0, 84, 103, 32},
                {156, 24, 53, 30}, {0, 120, 60, 36}, {156, 24, 53, 30}, {61, 120, 64, 36},
                {80, 24, 48, 30}
        };

        ribbonRects = new byte[][]{
                {0, 23, 15, 25}, {0, 0, 18, 23}, {18, 0, 14, 18}, {15, 34, 9, 14},
                {0, 48, 12, 13}, {16, 20, 14, 14}, {24, 34, 8, 9}
        };

        // Twelve entries in one strip about 16 or 17 high. Entry 3 starts at x 144 while its
        // neighbours run left to right from 0 to 131, so index order differs from left-to-right
        // order.
        roadRects = new short[][]{
                {0, 0, 16, 17}, {17, 0, 17, 17}, {35, 0, 16, 17},
                {144, 0, 8, 17}, {51, 0, 7, 17}, {58, 0, 11, 17},
                {70, 0, 10, 16}, {81, 0, 11, 16}, {93, 0, 12, 16},
                {106, 0, 11, 16}, {118, 0, 12, 16}, {131, 0, 11, 16}
        };

        // Indexed as set, then frame, then value. Each of the two sets holds four frames: 52 by 52
        // in set 0 and about 41 by 41 in set 1.
        animFrames = new short[][][]{{
                {0, 0, 52, 52}, {54, 0, 52, 52},
                {108, 0, 52, 52}, {163, 0, 52, 52}
        }, {
                {0, 0, 41, 41}, {44, 0, 41, 41},
                {87, 0, 42, 41}, {130, 0, 41, 41}
        }};

        obstacleRects = new short[][]{
                {2, 17, 31, 33}, {41, 4, 59, 59}, {102, 5, 61, 59},
                {168, 5, 60, 58}, {231, 3, 60, 59}, {295, 5, 59, 57}
        };

        playerRects = new byte[][]{{0, 1, 12, 22}, {13, 2, 22, 21}, {37, 7, 22, 12}, {61, 0, 22, 22}};
        opponentRects = new byte[][]{{0, 1, 15, 14}, {16, 1, 15, 14}, {32, 0, 15, 15}, {49, 0, 15, 15}};

        // Ragged: group 0 has two frames and groups 1 to 3 have four, so frame index 2 or 3 is
        // valid only in groups 1 to 3. In those groups each frame is smaller in both width and
        // height than the one before.
        sceneryFrames = new byte[][][]{
                {{0, 2, 17, 30}, {17, 0, 21, 38}},
                {{0, 0, 23, 57}, {23, 0, 17, 43}, {40, 0, 12, 29}, {40, 29, 6, 14}},
                {{0, 0, 41, 36}, {41, 0, 35, 30}, {76, 0, 28, 25}, {104, 0, 21, 20}},
                {{0, 0, 81, 60}, {81, 0, 61, 45}, {81, 45, 41, 30}, {0, 60, 21, 15}}
        };

        // Four frames that shrink from 32 by 21 to 17 by 13 while their y offset grows through 5,
        // 7, 9 and 11.
        smokeRects = new byte[][]{{0, 5, 32, 21}, {34, 7, 27, 19}, {62, 9, 22, 16}, {85, 11, 17, 13}};
        coinRects = new byte[][]{
                {104, 3, 8, 9}, {1, 3, 4, 9}, {7, 3, 7, 9}, {17, 3, 7, 9}, {28, 3, 7, 9}, {38, 3, 8, 9},
                {60, 3, 8, 9}, {72, 3, 7, 9}, {83, 3, 7, 9}, {94, 3, 7, 9}, {115, 2, 7, 11}
        };

        short[][][] roadCurves = {{{107, 74}, {101, 90}, {98, 108}, {93, 125}, {90, 138}, {85, 155}, {83, 172}
        }, {{95, 208}, {92, 225}, {86, 236}, {75, 249}, {61, 258}, {55, 272}}, {{66, 298}, {79, 304}, {95, 308}, {113, 306}, {130, 305}, {147, 302}, {160, 291}, {168, 275}, {193, 245}}, {{234, 259}, {245, 266}, {260, 276}, {275, 283}, {290, 291}, {307, 297}, {324, 300}, {341, 303}, {358, 303}, {374, 303}, {391, 300}, {404, 288}, {406, 272}, {389, 250}}, {{378, 228}, {392, 223}, {409, 225}, {426, 224}, {440, 218}}, {{458, 185}, {448, 175}, {454, 160}, {461, 145}, {453, 134}, {439, 123}, {440, 106}}, {{421, 97}, {404, 96}, {388, 92}, {373, 86}, {358, 82}, {342, 76}, {330, 66}, {333, 51}, {342, 36}
        }
        };

        // Thirty descriptions, the same count as challengeLevels, eventScripts and
        // scoreThresholds.
        challengeDescriptions = new String[]{"请在规定时间90秒内跑完全程", "请在规定时间90秒内跑完全程，且获得20枚金币", "请在规定时间90秒内跑完全程，且不可发生碰撞超过9次", "请在规定时间90秒内跑完全程，且使用攻击型道具攻击对手1次以上", "请在比赛中率先到达终点取得第1名", "请在规定时间80秒内跑完全程", "请在简单难度的8人战的比赛中取得前3名的成绩", "请在比赛中率先到达终点取得第1名，且不可发生碰撞超过7次", "请在规定时间80秒内跑完全程，且获得30枚金币", "请在比赛中率先到达终点取得第1名且在无法使用道具的情况下", "请在规定时间65秒内跑完全程", "请在规定时间率先到达终点取得第1名，且使用攻击型道具攻击到对手3次以上", "请在规定时间90秒内跑完全程且获得第1名，且不可发生碰撞超过5次", "请在规定时间90秒内跑完全程且获得45枚金币", "请在普通难度的8人战的比赛中取得前3名的成绩", "请在规定时间55秒内跑完全程", "请在规定时间率先到达终点取得第1名，且使用攻击型道具攻击到对手5次以上", "请在规定时间85秒内跑完全程且获得第1名，不可发生碰撞超过3次", "请在规定时间85秒内跑完全程且获得60枚金币", "请在困难难度的8人战的比赛中率先到达终点取得第1名", "请在规定时间45秒内跑完全程", "请在规定时间75秒内跑完全程，且使用攻击型道具攻击到对手7次以上", "请在规定时间75秒内跑完全程且获得第1名，不可发生碰撞超过2次", "请在规定时间85秒内跑完全程且获得75枚金币", "请在规定时间40秒内跑完全程", "请在规定时间65秒内跑完全程且获得第1名，不可使用道具", "请在规定时间65秒内跑完全程且获得第1名，不可发生碰撞超过1次", "请在规定时间65秒内跑完全程且获得第1名，获得80枚金币", "请在规定时间65秒内跑完全程且获得90枚金币", "请在规定时间40秒内跑完全程且获得第一名，不可发生碰撞，不可使用道具"};
        // Never decreasing: four 1s, then five each of 2 through 6, then a single 7, thirty values
        // in all.
        challengeLevels = new byte[]{1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7};

        // Thirty rows of twelve bytes; the trailing comma inside each brace adds no element.
        // Several columns equal figures in the matching challengeDescriptions text. Column 1 holds
        // the seconds (90 in row 0, 0 where no time is named). Column 6 holds the required place
        // (1, or 3 in rows 6 and 14), column 8 the coins (20 in row 1) and column 5 the attacks.
        // Column 4 holds the collision cap: -1 where the text sets none, and 0 in row 29.
        eventScripts = new byte[][]{{1, 90, 0, 0, -1, 0, 0, 1, 0, 0, 0, 1,}, {1, 90, 0, 0, -1, 0, 0, 1, 20, 0, 0, 1,}, {1, 90, 0, 0, 9, 0, 0, 1, 0, 0, 0, 1,}, {1, 90, 0, 1, -1, 1, 0, 1, 0, 0, 0, 1,}, {2, 0, 0, 0, -1, 0, 1, 1, 0, 0, 0, 2,}, {2, 80, 1, 0, -1, 0, 0, 1, 0, 0, 0, 2,}, {7, 0, 1, 0, -1, 0, 3, 1, 0, 0, 0, 2,}, {2, 0, 1, 0, 7, 0, 1, 1, 0, 0, 0, 2,}, {2, 80, 1, 0, -1, 0, 0, 1, 30, 0, 0, 3,}, {2, 0, 1, 0, -1, 0, 1, 0, 0, 0, 1, 3,}, {3, 65, 2, 0, -1, 0, 0, 0, 0, 1, 1, 3,}, {3, 0, 2, 0, -1, 3, 1, 1, 0, 0, 1, 3,}, {3, 90, 2, 0, 5, 0, 1, 1, 0, 0, 1, 4,}, {3, 90, 2, 0, -1, 0, 0, 1, 45, 0, 1, 4,}, {7, 0, 2, 0, -1, 0, 3, 1, 0, 0, 1, 4,}, {3, 55, 3, 0, -1, 0, 0, 0, 0, 1, 1, 4,}, {4, 0, 3, 0, -1, 5, 1, 1, 0, 0, 1, 5,}, {4, 85, 3, 0, 3, 0, 1, 1, 0, 0, 1, 5,}, {4, 85, 3, 0, -1, 0, 0, 1, 60, 0, 1, 5,}, {7, 0, 3, 0, -1, 0, 1, 1, 0, 0, 2, 5,}, {5, 45, 4, 0, -1, 0, 0, 0, 0, 1, 2, 6,}, {5, 75, 4, 0, -1, 7, 0, 1, 0, 0, 2, 6,}, {5, 75, 4, 0, 2, 0, 1, 1, 0, 0, 2, 6,}, {5, 85, 4, 0, -1, 0, 0, 1, 75, 0, 2, 6,}, {7, 40, 5, 0, -1, 0, 0, 0, 0, 1, 2, 7,}, {7, 65, 5, 0, -1, 0, 1, 0, 0, 0, 2, 7,}, {7, 65, 5, 0, 1, 0, 1, 1, 0, 0, 2, 7,}, {7, 65, 5, 0, -1, 0, 1, 1, 80, 0, 2, 7,}, {7, 65, 5, 0, -1, 0, 0, 1, 90, 0, 2, 8,}, {7, 40, 5, 0, 0, 0, 1, 0, 0, 1, 2, 8,},};
        // Rows are grouped like challengeLevels: level 1 rows hold {300, 1500}, level 2 rows {500,
        // 2500}, and so on up to the single level 7 row with {9999, 50000}. Every pair except the
        // last keeps a 1:5 ratio. The type is int because 50000 exceeds Short.MAX_VALUE.
        scoreThresholds = new int[][]{{300, 1500}, {300, 1500}, {300, 1500}, {300, 1500}, {500, 2500}, {500, 2500}, {500, 2500}, {500, 2500}, {500, 2500}, {900, 4500}, {900, 4500}, {900, 4500}, {900, 4500}, {900, 4500}, {1500, 7500}, {1500, 7500}, {1500, 7500}, {1500, 7500}, {1500, 7500}, {2300, 11500}, {2300, 11500}, {2300, 11500}, {2300, 11500}, {2300, 11500}, {5000, 25000}, {5000, 25000}, {5000, 25000}, {5000, 25000}, {5000, 25000}, {9999, 50000},};
        // Six entries, each 19 high, placed every 28 units of y from 0 to 140.
        lapRects = new short[][]{{0, 0, 73, 19}, {0, 28, 73, 19}, {1, 56, 72, 19}, {1, 84, 72, 19}, {1, 112, 72, 19}, {1, 140, 71, 19}};
        // Twenty entries in four rows of five, at y 0, 31, 57 and 80 with heights 31, 26, 23 and
        // 15, so entry 5 × r + k is item k of row r.
        effectFrames = new byte[][]{{0, 0, 26, 31}, {26, 0, 19, 31}, {45, 0, 14, 31}, {59, 0, 5, 31}, {64, 0, 19, 31}, {0, 31, 21, 26}, {21, 31, 16, 26}, {37, 31, 12, 26}, {49, 31, 4, 26}, {53, 31, 12, 26}, {0, 57, 17, 23}, {17, 57, 15, 23}, {32, 57, 11, 23}, {43, 57, 4, 23}, {47, 57, 11, 23}, {0, 80, 13, 15}, {13, 80, 9, 15}, {22, 80, 8, 15}, {30, 80, 4, 15}, {33, 80, 8, 15}};
        int[][] rewardPairs = {{500, 2500}, {500, 2500}, {0, 0}, {800, 4000}, {0, 0}, {800, 4000}, {1100, 5500}, {1100, 5500}, {1400, 7000}, {1400, 7000}, {1700, 8500}, {1700, 8500}, {2000, 10000}, {2000, 10000}, {3000, 15000}, {0, 0}, {4000, 20000}, {5000, 25000}, {6000, 30000},};
        // Row i lists 0 through i, so its length is i + 1, from one entry in row 0 to seven in row
        // 6.
        stageIndexes = new byte[][]{{0}, {0, 1}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6},};

        // Eight entries, the same count as characterNames. As with the other final arrays, only
        // the reference is fixed.
        skillDescriptions = new String[]{"角色技:可使氮气槽增长速度增加。", "角色技:可使获得道具量几率性增大。", "角色技:当使用“达达龟壳”时可同时丢出2个达达龟壳。", "角色技:可使氮气加速时间从5秒提升到7秒。", "角色技:当被攻击时有一定机会自动触发防护罩", "角色技:与其他对手进行碰撞时，有一定几率耐久最大化。", "角色技:当获得攻击型道具时，获得的数量为最大。", "角色技:根据自己的心情影响赛车的整体能力。"};
        // Rows have 4, 7, 6, 15, 16 and 7 entries. Row 1 holds only -1s, and the other rows use
        // values from 0 to 6.
        pickupTypes = new byte[][]{{0, 1, 2, 3}, {-1, -1, -1, -1, -1, -1, -1}, {0, 0, 1, 2, 3, 0}, {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 0, 0}, {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3}, {0, 1, 2, 3, 4, 5, 6},};
        short[] shortValues = {114, 68, 47};
        // Six rows of two. Each row starts with 1 and ends in 3 or 1.
        difficultyParams = new byte[][]{{1, 3}, {1, 1}, {1, 3}, {1, 1}, {1, 3}, {1, 3}};
        // Four rows of six. Each row never decreases and ends at 100, so for any whole number from
        // 1 to 100 every row has a first entry at or above it. For example, 45 in row 1 first
        // meets 60 at column 2.
        thresholdTable = new byte[][]{{30, 40, 50, 50, 50, 100}, {10, 30, 60, 70, 90, 100}, {15, 35, 65, 70, 90, 100}, {5, 35, 65, 70, 100, 100}};
        // Row i has i + 2 entries and always starts with 0, with the rest drawn from 1 to 3. Rows
        // run from {0, 1} in row 0 to eight entries in row 6.
        opponentTiers = new byte[][]{{0, 1}, {0, 2, 3}, {0, 2, 2, 3}, {0, 2, 2, 3, 3}, {0, 2, 2, 2, 3, 3}, {0, 2, 2, 2, 3, 3, 3}, {0, 2, 2, 2, 2, 3, 3, 3}};
        // Six values, none above 100; entries 2 and 5 are both 100.
        accuracyValues = new byte[]{75, 95, 100, 50, 85, 100};
        // Seven entries. The first four are 26 or 27 high and the last three are smaller.
        carSpriteRects = new byte[][]{{0, 7, 23, 26}, {25, 7, 24, 26}, {50, 7, 23, 26}, {74, 6, 23, 27}, {97, 5, 15, 18}, {113, 4, 13, 15}, {115, 21, 9, 11},};
        cursorRects = new byte[][]{{0, 0, 11, 15}, {12, 0, 11, 15}, {24, 0, 12, 15}, {37, 0, 11, 15}, {15, 16, 8, 10}, {27, 16, 7, 10}, {6, 16, 6, 8}, {0, 16, 5, 8}, {37, 17, 5, 6},};
        // Eight groups of seven records. Each record holds 3, 6 or 9 bytes, always a multiple of
        // three, so stepping through a record three values at a time never runs past its end.
        // Group 5 uses 3-byte records throughout and group 7 uses 6-byte ones.
        animationData = new byte[][][]{{{0, 0, 16, 0, 39, 16}, {1, 3, 16, 1, 37, 16}, {4, 45, 8, 2, 4, 14, 2, 36, 16}, {4, 47, 8, 3, 5, 13, 3, 33, 15}, {4, 5, 15, 4, 29, 15}, {6, 2, 11, 6, 22, 11}, {8, 3, 7, 8, 13, 7},}, {{0, 0, 18, 0, 37, 18}, {1, 1, 15, 1, 35, 17}, {4, 43, 10, 2, 0, 14, 2, 33, 18}, {5, 45, 10, 3, 0, 12, 3, 30, 17}, {4, 3, 19, 4, 30, 19}, {6, 4, 13, 6, 21, 13}, {8, 2, 9, 8, 13, 9},}, {{0, 16, 11}, {1, 15, 12}, {2, 15, 12}, {5, 37, 6, 3, 14, 13}, {5, 15, 12}, {7, 13, 10}, {8, 11, 9},}, {{0, 1, 13, 0, 36, 13}, {1, 2, 13, 1, 36, 13}, {4, 41, 9, 2, 3, 12, 2, 35, 14}, {5, 42, 9, 3, 7, 9, 3, 34, 14}, {4, 7, 14, 4, 27, 14}, {6, 6, 13, 6, 22, 13}, {8, 4, 10, 8, 19, 10},}, {{0, 5, 14, 0, 36, 14}, {1, 5, 15, 1, 37, 18}, {2, 8, 15, 2, 40, 19}, {5, 49, 13, 3, 8, 15, 3, 37, 20}, {4, 6, 13, 4, 30, 13}, {6, 2, 8, 6, 23, 8}, {8, 6, 7, 8, 16, 7},}, {{0, 10, 17}, {1, 11, 16}, {2, 10, 18}, {3, 11, 18}, {5, 11, 16}, {7, 11, 14}, {8, 8, 12},}, {{0, 6, 15, 0, 41, 15}, {1, 9, 12, 1, 41, 15}, {2, 7, 13, 2, 39, 17}, {5, 46, 6, 3, 10, 12, 3, 39, 17}, {4, 7, 15, 4, 31, 15}, {6, 7, 14, 6, 26, 14}, {8, 5, 11, 8, 22, 11},}, {{0, 2, 29, 0, 33, 29}, {1, 1, 28, 1, 35, 29}, {2, 2, 28, 2, 34, 29}, {3, 5, 28, 3, 36, 31}, {4, 7, 28, 4, 25, 28}, {6, 4, 20, 6, 21, 20}, {8, 2, 18, 8, 19, 18},},};
        // Eight groups of seven records, and every record here has exactly six shorts, unlike
        // animationData where record length varies.
        animationData2 = new short[][][]{{{0, 2, 50, 30, 25, 11}, {50, 0, 49, 32, 30, 11}, {0, 32, 52, 32, 33, 10}, {52, 32, 54, 32, 35, 11}, {4, 64, 40, 24, 20, 5}, {45, 69, 30, 18, 15, 5}, {78, 72, 20, 12, 10, 4},}, {{0, 0, 48, 32, 25, 14}, {49, 0, 48, 32, 29, 13}, {1, 33, 51, 32, 29, 11}, {53, 33, 55, 31, 29, 12}, {4, 68, 40, 26, 20, 7}, {45, 72, 30, 19, 15, 6}, {77, 76, 20, 13, 10, 5},}, {{0, 0, 42, 22, 22, 9}, {43, 1, 39, 22, 24, 10}, {0, 24, 41, 24, 28, 10}, {42, 24, 43, 24, 30, 10}, {0, 50, 38, 20, 18, 4}, {39, 49, 31, 16, 15, 4}, {42, 66, 25, 14, 12, 3},}, {{1, 1, 47, 27, 23, 12}, {49, 0, 46, 28, 27, 11}, {0, 28, 47, 28, 28, 13}, {49, 28, 49, 30, 29, 13}, {0, 58, 41, 23, 20, 5}, {42, 63, 33, 18, 16, 5}, {77, 66, 27, 14, 13, 4},}, {{0, 0, 54, 28, 27, 15}, {55, 0, 53, 31, 32, 16}, {0, 28, 58, 31, 40, 18}, {58, 31, 57, 32, 38, 18}, {1, 60, 43, 22, 20, 6}, {45, 64, 32, 16, 16, 4}, {79, 66, 26, 12, 13, 4},}, {{1, 0, 33, 29, 17, 13}, {35, 0, 34, 29, 19, 14}, {1, 29, 36, 30, 21, 13}, {38, 29, 39, 30, 20, 12}, {0, 60, 29, 24, 15, 5}, {31, 59, 25, 22, 12, 5}, {57, 61, 19, 17, 9, 4},}, {{0, 0, 56, 30, 28, 8}, {57, 0, 56, 31, 35, 8}, {0, 30, 54, 33, 33, 9}, {55, 32, 54, 32, 33, 10}, {0, 63, 45, 24, 22, 3}, {46, 68, 37, 20, 18, 3}, {83, 68, 31, 16, 15, 2},}, {{0, 2, 45, 40, 23, 22}, {45, 2, 48, 40, 26, 23}, {94, 1, 48, 41, 29, 24}, {142, 0, 53, 42, 29, 25}, {195, 0, 39, 35, 20, 20}, {234, 0, 28, 25, 14, 15}, {263, 0, 24, 23, 12, 15},},};
        // Twelve entries. The first seven share y 0 and height 27 and run left to right, while the
        // last five are larger and placed separately.
        frameRects = new short[][]{{0, 0, 23, 27}, {24, 0, 23, 27}, {49, 0, 23, 27}, {74, 0, 24, 27}, {100, 0, 14, 27}, {116, 0, 23, 27}, {141, 0, 23, 27}, {3, 34, 56, 34}, {0, 5, 31, 28}, {30, 0, 45, 34}, {77, 1, 42, 32}, {64, 34, 38, 32},};

        pickupFrames = new short[][]{{0, 62, 32, 33}, {38, 66, 28, 29}, {0, 0, 23, 23}, {1, 23, 18, 18}, {167, 76, 29, 18}, {29, 0, 43, 65}, {73, 0, 42, 92}, {115, 0, 45, 95}, {160, 1, 45, 75},};

        // Seven rows of three pairs, and each non-zero pair keeps the 1:5 ratio, as in 300 and
        // 1500. Zero pairs fill the tail: rows 0 to 2 have one real pair, rows 3 and 4 have two,
        // and rows 5 and 6 have three.
        priceTable = new short[][]{{50, 250, 0, 0, 0, 0}, {70, 350, 0, 0, 0, 0}, {90, 450, 0, 0, 0, 0}, {130, 650, 70, 350, 0, 0}, {150, 750, 90, 450, 0, 0}, {200, 1000, 100, 500, 70, 350}, {300, 1500, 150, 750, 100, 500},};

        byte[] byteOffsets = {0, -12, -23, -18, -19, 2, -13};
        offsetTable = new short[][]{{-42, 12, -81, 63}, {-64, -8, -135, 52}, {-53, -39, -96, -25}, {-65, -65, -235, -102}, {-49, -79, -98, -125}, {-28, -104, -39, -157}, {25, -86, 46, -150}, {59, -100, 130, -159}, {57, -53, 108, -88}, {88, -35, 133, -21}, {58, -25, 130, 25}, {50, 8, 75, 51},};
        // In every row the first and third values are equal and the second is 0. Rows differ only
        // in the shared first value, from -10 to 10, and in the fourth value.
        lightRects = new byte[][]{{-10, 0, -10, 22}, {-3, 0, -3, 19}, {3, 0, 3, 28}, {10, 0, 10, 25},};
        shadowRects = new byte[][]{{0, 0, 34, 34}, {35, 0, 34, 34}, {25, 35, 31, 32}, {0, 35, 24, 24},};
        flagRects = new short[][]{{208, 59, 22, 29}, {0, 18, 39, 70}, {39, 0, 51, 89}, {91, 15, 55, 73}, {146, 9, 62, 79},};
        markerRects = new byte[][]{{0, 0, 24, 29}, {25, 0, 5, 11}, {31, 0, 10, 11}, {42, 0, 9, 11}, {52, 0, 9, 11}, {24, 12, 10, 11}, {35, 12, 9, 11}, {45, 12, 9, 11}, {55, 12, 9, 11},};
        bannerFrameRects = new byte[][]{{0, 0, 38, 21}, {0, 21, 38, 21}, {0, 43, 32, 16}, {0, 60, 32, 16},};
        // Eight rows of even length, each strictly rising. Each row therefore splits into
        // back-to-back pairs, where a pair's first value is below its second and above the
        // previous pair's second, e.g. {150, 300} then {400, 520} in row 0.
        tunnelRanges = new short[][]{{150, 300, 400, 520}, {250, 400, 650, 750, 900, 1000}, {200, 500, 800, 1100}, {150, 250, 450, 600, 750, 900, 1050, 1200}, {300, 450, 700, 950, 1100, 1250}, {100, 200, 400, 500, 700, 800, 1000, 1100}, {160, 280, 450, 600, 900, 1000}, {200, 500, 750, 850}};
        gainValues = new byte[]{4, 8, 12};
        // Packed as 0xRRGGBB with a zero top byte: red 0x48 (72), green 0x2D (45), blue 0x12 (18).
        bgColorOne = 0x482D12;
        // Same packing as bgColorOne: red 0xFF (255), green 0xB9 (185), blue 0x1B (27).
        bgColorTwo = 0xFFB91B;
        // Fourteen entries in two clusters. The first six have x below 100, and the other eight
        // have x from 501 up, beyond what a byte table could hold.
        layoutRects = new short[][]{{0, 114, 43, 25}, {96, 114, 43, 25}, {50, 135, 37, 31}, {50, 195, 37, 32}, {5, 165, 46, 33}, {86, 165, 48, 33}, {501, 86, 43, 25}, {595, 86, 43, 25}, {543, 114, 52, 53}, {502, 210, 42, 25}, {502, 169, 42, 25}, {594, 169, 44, 25}, {595, 210, 43, 25}, {548, 210, 43, 25},};
    }
}
