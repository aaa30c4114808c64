/*
 * Spawns, moves and draws a single diagonal streak. spawn takes its line extent, speed and color
 * at random from the tables, step moves it down-left each call until it leaves a 240 by 320 area,
 * and draw renders it; seed and seedIndex are static, so every spark shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spark {
    
    // random choices: line extents (x/y pairs), speeds and colors
    public final byte[] sizeTable = {6, 6, 8, 8, 12, 12};
    public final int[] stepTable = {4, 6, 8};
    public final int[] colorTable = {16777215, 10593444};
    
    // variables
    int x, y, color, dx, dy, speed, life;
    static int seedIndex, seed;
    
    public final void spawn(int x, int y){
        try{
            this.x = x;
            this.y = y;
            seed = Math.abs(DrawUtil.random());
            // sizeTable holds three x/y pairs, so a seed of 7 picks pair 7 % 3 = 1, giving dx 8
            // and dy 8.
            seedIndex = seed % (sizeTable.length>>1);
            this.dx = sizeTable[seedIndex<<1];
            this.dy = sizeTable[(seedIndex<<1)+1];
            seed = Math.abs(DrawUtil.random());
            seedIndex = seed % stepTable.length;
            this.speed = stepTable[seedIndex];
            seed = Math.abs(DrawUtil.random());
            seedIndex = seed % colorTable.length;
            this.color = colorTable[seedIndex];
            this.life = 0;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("init: ").append(ex).toString());
        }
    }
    
    public final void step(){
        // Only once the line is wholly outside the area is life set to -1 and movement stopped.
        if(x+dx<0 || x>240 || y<0 || y-dy>320){
            life = -1;
            return;
        }
        // Equal steps on both axes give a 45 degree path.
        x -= speed;
        y += speed;
    }
    
    public final void draw(Graphics g){
        g.setColor(color);
        g.drawLine(x, y, x+dx, y-dy);
    }

}
