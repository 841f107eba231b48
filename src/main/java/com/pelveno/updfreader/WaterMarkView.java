/*
 * Overlays semi-transparent watermark text, drawn three times down the view and tilted 30 degrees
 * counter-clockwise. Callers set the text, a color name and a size through the setters, and the
 * next onDraw applies them; the setters do not trigger a redraw.
 */
package com.pelveno.updfreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class WaterMarkView extends View
{

    public TextPaint textPaint;
    public String waterMark;
    public String colorText;
    /**
     * Starts at 0 because neither constructor sets it, so text is drawn at zero size until
     * setTextSize is called.
     */
    public float textSize;
    public WaterMarkView(Context context, AttributeSet attr )
    {
        super( context, attr );
        waterMark="     ";
        textPaint=new TextPaint();
        colorText="Red";

    }

    @Override
    public void onDraw(Canvas canvas) {;
        super.onDraw( canvas );
        int contentWidth  = getWidth();
        int contentHeight = getHeight();
        // Only these seven exact, case-sensitive names change the color; any other name keeps the
        // paint's previous color.
        if(colorText.equals("Black")){
            textPaint.setColor(Color.BLACK);
        }
        if(colorText.equals("Red")){
            textPaint.setColor(Color.RED);
        }
        if(colorText.equals("Green")){
            textPaint.setColor(Color.GREEN);
        }
        if(colorText.equals("Blue")){
            textPaint.setColor(Color.BLUE);
        }
        if(colorText.equals("Gray")){
            textPaint.setColor(Color.GRAY);
        }
        if(colorText.equals("White")){
            textPaint.setColor(Color.WHITE);
        }
        if(colorText.equals("Yellow")){
            textPaint.setColor(Color.YELLOW);
        }
        System.out.println("WDNowColor:" +colorText);
        System.out.println("WDTextSize:" +textSize);
        // These settings come after the color because setColor also overwrites alpha, which must
        // end at 150 of 255.
        textPaint.setTextSize(textSize);

        //设置抗锯齿
        textPaint.setAntiAlias(true);
        //设置透明度
        textPaint.setAlpha( 150 );
         // The layout wraps at the full view width, so a long watermark spans several lines in
         // each copy.
         StaticLayout staticLayout = new StaticLayout(this.waterMark, this.textPaint, contentWidth,  Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        //获取矩形

        Rect rect = new Rect();
        //获取文本测量宽度：
        this.textPaint.getTextBounds(this.waterMark, 0, this.waterMark.length(), rect);
        //矩形中心位置计算
        float x = (contentWidth - rect.width()) / 2;
        // Example: a 1080x1920 view with text 400 px wide gives x = 340 and copies at y = 480, 960
        // and 1440; integer division drops fractions before the float conversion.
        float y = contentHeight / 4;

        float[] posX = {x,x,x};
        float[] posY = {y,y*2,y*3};

        for(int i=0;i<3;i++){
            // save and restore undo each translate and rotate, so every copy starts from the
            // unrotated canvas origin.
            canvas.save();
            canvas.translate( posX[i],posY[i]);
            canvas.rotate( -30 );//逆时针旋转角度
            staticLayout.draw( canvas );
            canvas.restore();
        }

    }


    public void setWaterMark(String water){
        this.waterMark=water;
    }
    public void setColorText(String colorText){
        this.colorText=colorText;
    }
    public void setTextSize(float textSize){
        this.textSize=textSize;
    }
    public WaterMarkView(Context context,String water )
    {
        super(context);
        // With a null text the five-space placeholder stays, so nothing visible is drawn.
        waterMark="     ";
        if (water != null) {
            setWaterMark(water);
        }
        textPaint=new TextPaint();
        colorText="Red";

    }
}
