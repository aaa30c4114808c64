package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends FullCanvas implements Runnable {
    public static final Font font = Font.getFont(0, 0, 8);
    public Dialog dialog;
    String lastCommand;
    public boolean confirmed = false;
    RichText loadingBar;
    static Vector sprites = new Vector();
    static Vector eventList = new Vector();
    static int cameraX = 0;
    static int cameraY = 0;
    TileMap map;
    static boolean dirUp;
    static boolean dirDown;
    static boolean battlePending;
    static boolean dirRight;
    Actor hero;
    Actor focusSprite;
    boolean bagOpen;
    Sprite actorView;
    static String banner;
    boolean inBattle = false;
    boolean fadeIn = false;
    int fontSize = 8;
    int fadeStep = 0;
    boolean fadeOut = false;
    int boxHeight = 30;
    int boxOffset = 0;
    String dialogTitle = "";
    String dialogContent = "";
    boolean blackScreen = false;
    int lineGap = 20;
    int fontHeight = font.getHeight();
    int fadeFrames = 30;
    int colorRed = 160;
    int colorGreen = 40;
    int colorBlue = 160;
    int alpha = 255;
    int lastState = 1;
    static int[][] expTable;
    boolean battleWon;
    boolean battleReady;
    int battleRound;
    boolean autoBattle;
    boolean dialogRandom;
    ParticleField audioManager;
    boolean paintHud = false;
    Image backgroundImage2;
    boolean fillBlack = false;
    boolean fillWhite = false;
    static int drawLayer = 0;
    public int scriptPointer;
    public int scriptDelay = 0;
    static Vector scriptLines = new Vector();
    static int commandCount;
    static String[] archiveNames;
    static int[] archiveSizes;
    static int saveSlot = 1;
    static int saveMode = 0;
    static String currentScene;

    private void runPendingScene() {
        if (dirUp) {
            moveToTarget(0);
        } else if (dirRight) {
            moveToTarget(3);
        } else if (battlePending) {
            moveToTarget(2);
        } else if (dirDown) {
            moveToTarget(1);
        }
    }

    public final void setMusic(int state) {
        lastState = state;
        if (confirmed) {
            if (dialog != null) {
                dialog.stop();
                dialog = null;
            }
            String name = null;
            switch (state) {
                case 1: name = lastCommand; break;
                case 2: name = "fight"; break;
            }
            dialog = new Dialog("/music/" + name + ".mid", -1);
            dialog.play();
        } else if (dialog != null) {
            dialog.stop();
            dialog = null;
        }
    }

    private static void clearCommandValues() {
        for (int i = 0; i < archiveSizes.length; i++) archiveSizes[i] = 0;
    }

    private void loadScripts() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/script.tbd"));
            commandCount = dis.readInt();
            archiveNames = new String[commandCount];
            archiveSizes = new int[commandCount];
            for (int i = 0; i < commandCount; i++) {
                archiveNames[i] = dis.readUTF();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (dis != null) dis.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    private void loadShopData() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/gameshop.tbd"));
            final int rows = dis.readInt();
            expTable = new int[rows][];
            for (int i = 0; i < expTable.length; i++) {
                dis.readShort();
                final String line = dis.readUTF();
                final String[] parts = DrawUtil.split(line, ',');
                expTable[i] = new int[parts.length];
                for (int j = 0; j < parts.length; j++) {
                    expTable[i][j] = parseInt(parts[j]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (dis != null) dis.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    private void clearObjects() {
        for (int i = 0; i < sprites.size(); i++) {
            if ((Actor) sprites.elementAt(i) != hero) ((Actor) sprites.elementAt(i)).release();
        }
        sprites.removeAllElements();
        eventList.removeAllElements();
        DrawUtil.cache.clear();
        DrawUtil.cleanup();
    }

    private void drawLoading(Graphics gc) {
        gc.setClip(0, 0, 240, 320);
        gc.setColor(0, 0, 0);
        gc.fillRect(0, 0, 240, 320);
        gc.setColor(0xFFFFFF);
        gc.drawString("\u5C0F\u63D0\u793A", (240 - GameMain.font.stringWidth("\u5C0F\u63D0\u793A")) / 2, 40, 0);
        DrawUtil.drawOutlinedText(gc, "\u8BFB\u53D6\u4E2D" + (saveMode * 100 / saveSlot) + "%",
                240 - GameMain.font.stringWidth("\u8BFB\u53D6\u4E2D" + (saveMode * 100 / saveSlot) + "%"), 300, 0xFFFFFF, 0);
        loadingBar.paint(gc, 30, 80);
    }

    private void drawText(Graphics gc) {
        gc.setClip(0, 0, 240, 320);
        if (blackScreen) {
            gc.setColor(0);
            gc.fillRect(0, 0, 240, 320);
        } else {
            drawScene(gc);
        }
        if (boxOffset < boxHeight - fadeFrames) {
            gc.setColor(0xFFFFFF);
        } else {
            alpha -= 255 / fadeFrames;
            gc.setColor(alpha, alpha, alpha);
        }
        if (boxOffset < lineGap) {
            gc.drawLine(colorGreen, colorBlue, colorGreen + colorRed * boxOffset / lineGap, colorBlue);
        } else {
            gc.drawLine(colorGreen, colorBlue, colorGreen + colorRed, colorBlue);
        }
        if (boxOffset > lineGap) {
            if (boxOffset < lineGap + fontHeight) {
                gc.setClip((240 - GameMain.font.stringWidth(dialogTitle)) / 2,
                        colorBlue - GameMain.font.getHeight() + (fontHeight - (boxOffset - lineGap)),
                        GameMain.font.stringWidth(dialogTitle), boxOffset - lineGap);
                gc.drawString(dialogTitle, (240 - GameMain.font.stringWidth(dialogTitle)) / 2,
                        colorBlue - GameMain.font.getHeight() + (fontHeight - (boxOffset - lineGap)), 0);
            } else gc.drawString(dialogTitle, (240 - GameMain.font.stringWidth(dialogTitle)) / 2, colorBlue - GameMain.font.getHeight(), 0);
        }
        if (boxOffset > lineGap + fontHeight) {
            if (boxOffset < lineGap + fontHeight + fontHeight) {
                gc.setClip((240 - GameMain.font.stringWidth(dialogContent)) / 2, colorBlue,
                        GameMain.font.stringWidth(dialogContent), boxOffset - lineGap - fontHeight);
                gc.drawString(dialogContent, (240 - GameMain.font.stringWidth(dialogContent)) / 2,
                        colorBlue - (fontHeight - (boxOffset - lineGap - fontHeight)), 0);
            } else gc.drawString(dialogContent, (240 - GameMain.font.stringWidth(dialogContent)) / 2, colorBlue, 0);
        }
    }

    private void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (fillBlack) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (fillWhite) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (map != null && !battleWon) map.drawMap(graphics, 0, 0);
        paintSprites(graphics);
        if (map != null && !battleWon) map.drawOverlay(graphics, 0, 0);
        if (bagOpen) {
            actorView.draw(graphics, actorView.x - GameMain.cameraX, actorView.y - GameMain.cameraY, false);
            actorView.update();
        }
        if (banner != null) {
            graphics.setClip(0, 0, 240, 320);
            DrawUtil.drawOutlinedText(graphics, banner, 240 - GameMain.font.stringWidth(banner), 2, 0xFFFFFF, 0);
        }
        if (autoBattle) {
            audioManager.render(graphics);
            if (dialogRandom && DrawUtil.random(0, 100) % 100 < 3) {
                battleRound = 2;
                battleReady = true;
            }
        }
        if (paintHud) DrawUtil.drawImage(graphics, backgroundImage2, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        if (inBattle) {
            fadeStep -= fontSize;
            if (fadeIn) {
                graphics.fillRect(0, 0, fadeStep, 320);
                graphics.fillRect(fadeStep + 3, 0, 8, 320);
                graphics.fillRect(fadeStep + 11 + 6, 0, 4, 320);
            } else {
                graphics.fillRect(0, 0, 240 - fadeStep, 320);
                graphics.fillRect(240 - fadeStep + 3, 0, 8, 320);
                graphics.fillRect(240 - fadeStep + 11 + 4 + 2, 0, 4, 320);
            }
            if (fadeStep < 0) {
                if (!fadeIn) fadeOut = false;
                GameMain.setDrawLayer(0);
                inBattle = false;
            }
        }
        if (fadeOut) {
            graphics.fillRect(0, 0, 240, 50);
            graphics.fillRect(0, 270, 240, 50);
        }
        if (battleReady) {
            if (battleRound % 2 == 0) {
                graphics.setColor(0xFFFFFF);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (battleRound > 0) {
                battleRound--;
            } else battleReady = false;
        }
    }

    private void updateCamera() {
        int camX = focusSprite.x - 120;
        int camY = focusSprite.y - 160;
        if (camX < 0) camX = 0;
        else if (camX > map.pixelWidth - 240) camX = map.pixelWidth - 240;
        if (camY < 0) camY = 0;
        else if (camY > map.pixelHeight - 320) camY = map.pixelHeight - 320;
        if (map.pixelWidth < 240) camX = (map.pixelWidth - 240) / 2;
        if (map.pixelHeight < 320) camY = (map.pixelHeight - 320) / 2;
        GameMain.cameraX = camX;
        GameMain.cameraY = camY;
    }

    final boolean loadScript(String name) {
        drawLayer = 1;
        scriptPointer = 0;
        scriptDelay = 0;
        if (name == null) return false;
        if (name.trim().length() <= 0) return false;
        GameMain.currentScene = name;
        final DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/script" + name));
        scriptLines.removeAllElements();
        try {
            while (true) {
                String line = dis.readUTF();
                scriptLines.addElement(line);
            }
        } catch (EOFException ignored) {
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // count the lines before the first 0x05 marker line
        int idx = 0;
        for (int i = 0; i < scriptLines.size(); i++) {
            final String token = (String) scriptLines.elementAt(i);
            if (token.compareTo(String.valueOf('\u0005')) == 0) break;
            idx++;
        }
        saveSlot = idx;
        saveMode = 0;
        try { dis.close(); } catch (IOException ex) { ex.printStackTrace(); }
        drawLayer = 0;
        return true;
    }

    private void updateScript() {
        if (drawLayer == 0) {
            if (scriptDelay > 0) {
                scriptDelay--;
            } else if (scriptPointer < scriptLines.size()) {
                runScriptLine((String) scriptLines.elementAt(scriptPointer));
                scriptPointer++;
                saveMode = scriptPointer;
            } else {
                drawLayer = 2;
                scriptLines.removeAllElements();
                DrawUtil.cleanup();
            }
        }
    }

    private static String getField(String line, int idx) {
        try {
            String body = line.substring(1, line.length()).trim();
            if (body.length() <= 0) return null;
            String csv = body + ",";
            if (getToken(csv, idx, ",").equals("")) return null;
            return getToken(csv, idx, ",");
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean getBoolArg(String line, int idx) {
        try {
            return getField(line, idx).toLowerCase().compareTo("true") == 0;
        } catch (Exception ex) {
            return false;
        }
    }

    private int getIntArg(String line, int idx) {
        try {
            String key = getField(line, idx).trim();
            int cmdIdx = findCommand(key);
            if (cmdIdx >= 0) return getCommandValue(key);
            return parseInt(getField(line, idx));
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String getToken(String input, int idx, String delim) {
        if (idx <= 0) return null;
        int start = 0;
        int end = 0;
        for (int i = 0; i < idx; i++) {
            if (i == 0) start = end; else start = end + delim.length();
            if (start >= input.length()) return null;
            end = input.indexOf(delim, start);
        }
        if (end == -1) return input.substring(start).trim();
        return input.substring(start, end).trim();
    }

    private static int findCommand(String key) {
        for (int i = 0; i < commandCount; i++) {
            try {
                final String token = archiveNames[i];
                if (token.toLowerCase().compareTo(key.toLowerCase()) != 0) continue;
                return i;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return -1;
    }

    private static int getCommandValue(String key) {
        for (int i = 0; i < commandCount; i++) {
            final String token = archiveNames[i];
            if (token.toLowerCase().compareTo(key.toLowerCase()) == 0) return archiveSizes[i];
        }
        return 0;
    }

    private static int parseInt(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void setCommandValue(String key, int value) {
        archiveSizes[findCommand(key)] = value;
    }

    private static boolean evalCondition(String condition) {
        String leftKey = null;
        int splitIndex = 0;
        int opIndex = 0;
        // "]" stands for >= and "[" for <=
        final String[] operators = { "<", "=", ">", "!", "]", "[" };
        for (int i = 0; i < operators.length; i++) {
            splitIndex = condition.indexOf(operators[i]);
            if (splitIndex >= 0) {
                opIndex = i;
                break;
            }
        }
        if (splitIndex < 0) return false;
        leftKey = condition.substring(0, splitIndex);
        int leftVal = getCommandValue(leftKey);
        String rightKey = condition.substring(splitIndex + 1, condition.length());
        int rightVal = getCommandValue(rightKey);
        if (getCommandValue(rightKey) == 0) rightVal = parseInt(condition.substring(splitIndex + 1, condition.length()));
        switch (opIndex) {
            case 1: if (leftVal != rightVal) return false; break;
            case 3: if (leftVal == rightVal) return false; break;
            case 2: if (leftVal <= rightVal) return false; break;
            case 4: if (leftVal < rightVal) return false; break;
            case 0: if (leftVal >= rightVal) return false; break;
            case 5: if (leftVal > rightVal) return false; break;
        }
        return true;
    }

    private boolean evalExpression(String expr) {
        final int andPos = expr.indexOf("&&");
        final int orPos = expr.indexOf("||");
        String left = "";
        String right = "";
        if (andPos > 0) {
            left = expr.substring(0, andPos).trim();
            right = expr.substring(andPos + 2, expr.length()).trim();
        }
        if (orPos > 0) {
            left = expr.substring(0, orPos).trim();
            right = expr.substring(orPos + 2, expr.length()).trim();
        }
        if (andPos > 0) {
            if (evalCondition(left) && evalCondition(right)) return true;
            return false;
        }
        if (orPos > 0) {
            if (evalCondition(left) || evalCondition(right)) return true;
            return false;
        }
        return evalCondition(expr);
    }

}
