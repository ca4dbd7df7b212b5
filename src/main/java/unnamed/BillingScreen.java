/*
 * Shows the purchase prompt and reacts to the player's choice. load reads the prompt text from the
 * save store, shows it under a title sprite through the shared renderer, and picks the soft-key
 * images from the number of trials left. Arrow keys scroll the text. Soft-key commands either
 * count a pending trial and return to the main menu, return to the menu, or close the billing
 * service. The static methods manage one shared BillingService, whose status 1 means billing is
 * active. update leaves for the main menu as soon as that becomes true.
 */
package unnamed;

import com.al.pig.PigMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * billing屏幕
 *
 */
public final class BillingScreen extends GameScreen implements ResultSource
{
    /**
     * Progress value returned by getResult. LoadingScreen treats a value of 100 or more as
     * finished.
     */
    private int billingState = 0; // 进度
    private Sprite billingSprite; // billing标题
    private String billingText; // billing文字
    private String billingTextAlt; // 替代的billing文字
    /**
     * Single shared service created by initBilling. It is null until then, and getBillingStatus
     * reports 0 while it is null.
     */
    public static BillingService billingService = null;
    
    public BillingScreen(boolean force)
    {
        super("Billing" + System.currentTimeMillis());
        int rect[] = {0, 250};
    }

    /**
     * The text must be loaded before showBillingText builds the label. The final setBarTexts call
     * replaces the images showBillingText chose: imagePath7 is on the right while trials remain,
     * and imagePath2 once none are left.
     */
    public final void load()
    {
        loadBillingText();//购买提示文字信息
        billingSprite = Sprite.load("titles.png",
                                            1, 5); // billing标题图片
        showBillingText(false); // 显示billing文字
        if(((MainCanvas)super.canvas).remainingTrials() > 0){
            ((MainCanvas)super.canvas)
            .setBarTexts(MainCanvas.imagePath6,MainCanvas.imagePath7);
        }else{
            ((MainCanvas)super.canvas)
            .setBarTexts(MainCanvas.imagePath6,MainCanvas.imagePath2);
        }
    }
    
    /**
     * With trials left the prompt is BILLING_CONTENT1, then the remaining count, then
     * BILLING_CONTENT2; for example, 2 used trials put "3" between them. Otherwise it is
     * BILLING_CONTENT3 alone. An IOException leaves billingText as it was, and the store is closed
     * in every case.
     */
    private void loadBillingText(){
        SaveStore ss = super.canvas.midlet.saveStore;
        try {
            ss.open("hkbpi");
            if(((MainCanvas)super.canvas).remainingTrials() > 0){
                billingText = new StringBuffer()
                              .append(ss.readString("BILLING_CONTENT1"))
                              .append(((MainCanvas)super.canvas).remainingTrials()).
                              append(ss.readString("BILLING_CONTENT2")).toString();
            }else{
                billingText = ss.readString("BILLING_CONTENT3");
            }
        } catch (IOException e) {
        } finally{
            ss.close();
        }
    }

    /**
     * Uses frame 4 of the five-frame title sheet. replaceLineBreaks turns the store's line-break
     * marker into newlines. The gameover variant shows only imagePath2 on the right; otherwise
     * imagePath4 and imagePath5 are shown.
     */
    public final void showBillingText(boolean gameover)
    {
        billingSprite.setFrame(4);
        MainCanvas.getRenderer().setLabel
                ( billingSprite, MainCanvas.replaceLineBreaks( gameover ? billingTextAlt : billingText ) ); // 强制换行
        if (gameover)
        {
            ((MainCanvas)super.canvas).setBarTexts(null, MainCanvas.imagePath2);
        }
        else
        {
            ((MainCanvas)super.canvas).setBarTexts(MainCanvas.imagePath4, MainCanvas.imagePath5);
        }
    }

    /**
     * After this billingSprite is null, so showBillingText needs load to run again first.
     */
    public final void unload()
    {
        billingSprite.release();
        billingSprite = null;
        MainCanvas.getRenderer().clear();
        System.gc();
    }

    public final void paint(Graphics g)
    {
        g.setColor(MainCanvas.backgroundColor);
        g.fillRect(
            0, 0, getWidth(), getHeight()
        );
        MainCanvas.getRenderer().drawFrame(g, MainCanvas.colors[1]);
    }

    public final void handleKey(
        int keyCode, long duration
    )
    {
        // Key -2 scrolls the text one step down and -1 one step up; any other key is ignored.
        switch (keyCode)
        {
            case -2:
                MainCanvas.getRenderer()
                      .scroll(1); // 向下
                break;

            case -1:
                MainCanvas.getRenderer()
                   .scroll(
                       -1
                   ); // 向上
                return;
        }
    }

    /**
     * The command depends on both the soft key and the image name shown on it. A pending trial is
     * counted once, and its flag cleared, only on the imagePath7 path; the imagePath2 path goes to
     * the menu without counting.
     */
    public final void handleCommand(
        int softKey, String iS
    )
    {
        if (softKey ==
            -7)
        {
            if (MainCanvas.imagePath7
                    .equals(iS))
            {
                if(MainCanvas.pendingTrial){
                    ((MainCanvas)super.canvas).incrementTrials();
                    MainCanvas.pendingTrial = false;
                }
                ((MainCanvas)super.canvas).runFlowItem(
                                                   FlowItem
                                                       .byName(
                                                           "Main Menu"
                                                       ), this
                                               );
            }else if(MainCanvas.imagePath2.equals(iS)){
                ((MainCanvas)super.canvas).runFlowItem(
                                                   FlowItem
                                                       .byName(
                                                           "Main Menu"
                                                       ), this
                                               );
                
            }
        }
        else if (softKey ==
                 -6 &&  MainCanvas.imagePath6
                 .equals(iS))
        {
            closeBillingService();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //  Billing相关方法
    /////////////////////////////////////////////////////////////////////////
    public static final void initBilling(PigMIDlet midlet)
    {
        // The service is created and started only once. billingService is assigned before start
        // runs, so if start throws, the exception is dropped and the field stays non-null.
        if(billingService == null){
            try {
                billingService = new BillingService();
                billingService.start(midlet);
            } catch (Exception e){
                //NOP
            } 
        }
     
    }

    public static final void stopBilling()
    {
        if(billingService != null){
            billingService.shutdown();
        }
    }

    public static final boolean isBillingActive()
    {
        // Billing is active only when the status is exactly 1. A missing service reports 0.
        return getBillingStatus() == 1 ? true : false;
    }

    public static final int getBillingStatus()
    {
        if ( billingService != null ) {
            return billingService.status;
        } else {
            return 0;
        }
    }
    public final void closeBillingService(){
        try {
            // Any exception, including one from a service that initBilling never created, is
            // printed and dropped.
            billingService.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public int getResult() {
        return billingState;
    }
    
    /**
     * Checked on every update. runFlowItem gets this screen so routing can remove it when it
     * returns 1.
     */
    public final void update(){
        if(isBillingActive()){
            ((MainCanvas)super.canvas).runFlowItem(
                    FlowItem
                        .byName(
                            "Main Menu"
                        ), this
                );
        }
    }
}
