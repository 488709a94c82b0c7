/*
 * Draws one customer in four situations: walking past on the street, waiting in the queue,
 * standing at the entrance with a floating number, and seated at a table. Sprites and animations
 * are held in static fields, so every draw sets frame, transform and position on a shared object
 * before painting it. GameLevel drives the state byte, moving entering customers from 0 to 1
 * before seating them, and paintAtTable picks body, head, food and icon frames from state,
 * direction and the table's phase. setNumber lays out a signed value as up to four digits, which
 * paintNumber then moves up, back down and finally hides.
 */
package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.anim.Animation;

/**
 * Customers are reused: GameLevel resets them and pushes them back onto customerPool. Sprites and
 * animations are static, shared by all customers, and loaded once.
 */
public class Customer {

    /**
     * Indexed by direction and added to the table's ScoreCounter.positions entry to place the
     * body: directions 0 and 2 share x -21 and 1 and 3 share x 66, while 0 and 1 use y -29 and 2
     * and 3 use y -5. HEAD_OFFSETS and FOOD_OFFSETS use the same indexing, so direction must stay
     * in 0..3.
     */
    static int[][] BODY_OFFSETS = {
        {-21, -29},
        {66, -29},
        {-21, -5},
        {66, -5}
    };
    static int[][] HEAD_OFFSETS = {
        {-20, -14},
        {74, -14},
        {-20, 10},
        {74, 10}
    };
    static int[][] FOOD_OFFSETS = {
        {4, 3},
        {52, 3},
        {4, 25},
        {52, 25}
    };
    /**
     * paintQueue subtracts one body width per queue place from this x, so with a 30-pixel body
     * place 2 is drawn at offsetX + 224.
     */
    static int ENTRY_X = 284;
    static int BASE_Y = 10;
    static int HEAD_X_SHIFT = 0;
    static int HEAD_Y_SHIFT = 15;
    static int IDLE_X = 364;
    static int IDLE_Y = 46;
    static int HEAD_IDLE_DX = 2;
    static int HEAD_IDLE_DY = 1;
    static int ANIM_DX = 4;
    static int ANIM_DY = -16;
    static Sprite headSprite;
    static Animation[] bodyAnims;
    static Animation[] walkAnims;
    static Sprite iconSprite;
    static Sprite foodSprite;
    /**
     * paintAtTable handles values 1 to 4, while GameLevel sets 0 for customers entering through
     * the door and draws them with paintIdle while they stay 0.
     */
    byte state;
    byte headFrame;
    byte bodyType;
    byte direction;
    byte foodType;
    short posX;
    /**
     * 1 walks left with a negative speedX and 2 walks right with a positive one; paintWalking
     * flips both at the street edges.
     */
    byte walkDir;
    short speedX;
    byte walkStep;
    /**
     * -1 means no seat icon; in state 3, a value of 0 or more shows icon frame 3 + seatIndex.
     */
    byte seatIndex = -1;
    byte animTick;
    byte bob = 1;
    /**
     * Digits are right-aligned: the lowest digit sits at index 3, and a value with digitCount
     * digits fills indices 4 - digitCount to 3. digitY holds each digit's current vertical offset.
     */
    public byte[] digits = new byte[4];
    public int[] digitY = new int[4];
    public static Sprite numberSprite;
    int number;
    boolean positive;
    /**
     * First index still rising and first index still settling; both start at 4 - digitCount and
     * reach 4 when every digit is done.
     */
    int riseStart;
    int settleStart;
    int digitCount;

    public Customer() {
        reset();
    }

    /**
     * Reads the five bytes in the order save writes them. reset then rolls headFrame and bodyType
     * again, so only state, direction and foodType come from the stream.
     */
    public Customer(DataInputStream in) {
        try {
            this.state = in.readByte();
            this.headFrame = in.readByte();
            this.bodyType = in.readByte();
            this.direction = in.readByte();
            this.foodType = in.readByte();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        reset();
    }

    void reset() {
        // The null check on headSprite guards the whole shared load, so it runs only once for all
        // customers.
        if (headSprite == null) {
            headSprite = Utils.createSprite("/images/customer_head.png", 4, 6);
            bodyAnims = new Animation[6];
            for (int i = 0; i < bodyAnims.length; i++) {
                // bodyType indexes these six animations, and getWalkAnim maps it onto the three
                // walking ones.
                bodyAnims[i] = Animation.load(new StringBuffer().append("npc").append(i).toString());
            }
            walkAnims = new Animation[3];
            for (int i = 0; i < walkAnims.length; i++) {
                walkAnims[i] = Animation.load(new StringBuffer().append("npcwalk").append(i).toString());
            }
            foodSprite = Utils.createSprite("/images/food.png", 5, 4);
            iconSprite = Utils.createSprite("/images/icon_customer.png", 6, 1);
        }

        // Each look owns four head frames, headFrame * 4 + k, where k is chosen by the paint
        // method.
        this.headFrame = (byte) Utils.randomInt(6);  // 随机选取外观
        this.bodyType = (byte) Utils.randomInt(6); // 外观类型

        this.walkDir = (byte) (Utils.randomInt(2) + 1);
        if (this.walkDir == 1) {
            this.speedX = ((short) -(Utils.randomInt(2) + 1));
        } else if (this.walkDir == 2) {
            this.speedX = ((short) (Utils.randomInt(2) + 1));
        }
        this.posX = ((short) Utils.randomInt(500));
        this.seatIndex = -1;
    }

    void save(DataOutputStream out) {
        try {
            out.writeByte(this.state);
            out.writeByte(this.headFrame);
            out.writeByte(this.bodyType);
            out.writeByte(this.direction);
            out.writeByte(this.foodType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void paintWalking(Graphics g, GameLevel level, int offsetX, int offsetY) {
        Animation sprite = getWalkAnim();
        // Every third call, counted on the value before the increment, flips the bob and advances
        // the walk step.
        if (this.animTick++ % 3 == 0) {
            if (this.bob == 1) {
                this.bob = ((byte) -1);
            } else {
                this.bob = 1;
            }
            this.walkStep++;
        }
        // Left walkers use frames 0 to 2 and right walkers use frames 3 to 5. Math.abs keeps the
        // frame in range if the byte walkStep wraps negative.
        if (this.walkDir == 1) {
            sprite.setFrame(Math.abs(this.walkStep) % 3);
        } else if (this.walkDir == 2) {
            sprite.setFrame(3 + Math.abs(this.walkStep) % 3);
        }
        sprite.setOrigin(offsetX + this.posX, offsetY + BASE_Y + 8 + this.bob);
        this.headSprite.setFrame(this.headFrame * 4 + 3);
        if (this.walkDir == 1) {
            this.headSprite.setTransform(Sprite.TRANS_NONE);
            this.headSprite.setPosition(sprite.getOriginX() + ANIM_DX, sprite.getOriginY() + ANIM_DY);
        } else if (this.walkDir == 2) {
            this.headSprite.setTransform(Sprite.TRANS_MIRROR);
            this.headSprite.setPosition(sprite.getOriginX() + ANIM_DX, sprite.getOriginY() + ANIM_DY);
        }
        sprite.draw(g);
        this.headSprite.paint(g);
        // Moves after drawing. A customer a full sprite width past the left edge turns right, and
        // one past the map width turns left, each time with a new speed; with width 30, posX -31
        // triggers the turn.
        this.posX = ((short) (this.posX + this.speedX));
        if (this.posX < -sprite.getWidth()) { // 将进入舞台
            this.walkDir = 2;
            this.speedX = ((short) (Utils.randomInt(2) + 1));
        }
        if (this.posX > level.getMapWidth()) {
            this.walkDir = 1;
            this.speedX = ((short) -(Utils.randomInt(2) + 1));
        }
    }

    // Draws the customer at the given place in the waiting queue.
    public void paintQueue(Graphics g, int index, int offsetX, int offsetY) {
        Animation sprite = getBodyAnim();
        sprite.setFrame(2);
        this.headSprite.setFrame(this.headFrame * 4 + 3);
        this.headSprite.setTransform(Sprite.TRANS_MIRROR);
        // GameLevel passes the place plus the count of entering customers still in state 0, so the
        // queue leaves room behind them.
        sprite.setOrigin(offsetX + ENTRY_X - index * sprite.getWidth(), offsetY + BASE_Y);
        this.headSprite.setPosition(sprite.getOriginX() + HEAD_X_SHIFT, sprite.getOriginY() + HEAD_Y_SHIFT);
        sprite.draw(g);
        this.headSprite.paint(g);
    }

    // Draws the customer standing at the entrance, with its floating number.
    public void paintIdle(Graphics g, int offsetX, int offsetY) {
        Animation sprite = getBodyAnim();
        sprite.setFrame(0);
        // Head frame k = 0; the shared headSprite keeps the transform set by the last draw.
        this.headSprite.setFrame(this.headFrame * 4 + 0);
        sprite.setOrigin(offsetX + IDLE_X, offsetY + IDLE_Y);
        this.headSprite.setPosition(sprite.getOriginX() + HEAD_IDLE_DX, sprite.getOriginY() + HEAD_IDLE_DY);
        sprite.draw(g);
        this.headSprite.paint(g);
        paintNumber(g, this.headSprite.getX() - 5, this.headSprite.getY() - 10);
    }

    public void paintAtTable(Graphics g, ScoreCounter table, int offsetX, int offsetY) {
        if (GameView2.checkTamper0()) {
            return;
        }
        // In states 2 and 3, phase 0 gives head frame k = 2 and phase 1 gives k = 1. For any other
        // phase, the shared head keeps its previous frame.
        int phase = table.getPhase();
        Animation sprite = getBodyAnim();
        // In states 1 to 4, the body frame depends only on direction: frame 2 for directions 0 and
        // 2, and frame 1 for 1 and 3.
        if ((this.state == 1) || (this.state == 4)) {
            if ((this.direction == 0) || (this.direction == 2)) {
                sprite.setFrame(2);
            } else {
                sprite.setFrame(1);
            }
            this.headSprite.setFrame(this.headFrame * 4 + 3);
        } else if (this.state == 2) {
            if ((this.direction == 0) || (this.direction == 2)) {
                sprite.setFrame(2);
            } else {
                sprite.setFrame(1);
            }
            if (phase == 0) {
                this.headSprite.setFrame(this.headFrame * 4 + 2);
            } else if (phase == 1) {
                this.headSprite.setFrame(this.headFrame * 4 + 1);
            }
        } else if (this.state == 3) {
            if ((this.direction == 0) || (this.direction == 2)) {
                sprite.setFrame(2);
            } else {
                sprite.setFrame(1);
            }
            if (this.seatIndex == -1) {
                this.headSprite.setFrame(this.headFrame * 4 + 3);

                this.foodSprite.setFrame(this.foodType);
            } else if (phase == 0) {
                this.headSprite.setFrame(this.headFrame * 4 + 2);
            } else if (phase == 1) {
                this.headSprite.setFrame(this.headFrame * 4 + 1);
            }
        }

        if ((this.direction == 0) || (this.direction == 2)) {
            this.headSprite.setTransform(Sprite.TRANS_MIRROR);
        } else {
            this.headSprite.setTransform(Sprite.TRANS_NONE);
        }


        // table.index must be a valid index into ScoreCounter.positions, so call this only for
        // claimed tables.
        sprite.setOrigin(BODY_OFFSETS[this.direction][0] + ScoreCounter.positions[table.index][0], BODY_OFFSETS[this.direction][1] + ScoreCounter.positions[table.index][1]);

        // Head and food are placed in map coordinates and then shifted by move. Because
        // setPosition runs first on every call, the offset is never added twice.
        this.headSprite.setPosition(HEAD_OFFSETS[this.direction][0] + ScoreCounter.positions[table.index][0], HEAD_OFFSETS[this.direction][1] + ScoreCounter.positions[table.index][1]);
        if (this.state == 3) {
            this.foodSprite.setFrame(this.foodType);
            this.foodSprite.setPosition(FOOD_OFFSETS[this.direction][0] + ScoreCounter.positions[table.index][0], FOOD_OFFSETS[this.direction][1] + ScoreCounter.positions[table.index][1]); // 食物
        }
        // 人物
        sprite.drawAt(g, offsetX, offsetY);

        // 头
        this.headSprite.move(offsetX, offsetY);
        this.headSprite.paint(g);
        // 食物

        if (this.state == 3) {
            this.foodSprite.move(offsetX, offsetY);
            this.foodSprite.paint(g);
        }

        // 对话气泡（包括状态）
        if (this.state == 1) {  // 对话气泡

            // Icons sit directly above the head: frame 2 for state 1, frame 1 for state 2, 3 +
            // seatIndex for a seated state 3 and 0 for state 4. State 3 without a seat gets no
            // icon.
            this.iconSprite.setFrame(2);
            this.iconSprite.setPosition(this.headSprite.getX(), this.headSprite.getY() - this.iconSprite.getHeight());
            this.iconSprite.paint(g);
        } else if (this.state == 2) {
            this.iconSprite.setFrame(1);
            this.iconSprite.setPosition(this.headSprite.getX(), this.headSprite.getY() - this.iconSprite.getHeight());
            this.iconSprite.paint(g);
        } else if ((this.state == 3) && (this.seatIndex >= 0)) {
            this.iconSprite.setFrame(3 + this.seatIndex);
            this.iconSprite.setPosition(this.headSprite.getX(), this.headSprite.getY() - this.iconSprite.getHeight());
            this.iconSprite.paint(g);
        } else if (this.state == 4) {
            this.iconSprite.setFrame(0);
            this.iconSprite.setPosition(this.headSprite.getX(), this.headSprite.getY() - this.iconSprite.getHeight());
            this.iconSprite.paint(g);

        }
    }

    public void chooseFood() {
        if (GameView2.checkTamper0()) {
            return;
        }
        this.foodType = ((byte) GameTables.rollFood());
    }

    public Animation getBodyAnim() {
        if (GameView2.checkTamper0()) {
            return null;
        }
        return bodyAnims[this.bodyType];
    }

    public Animation getWalkAnim() {
        // Bodies 0 and 3, 1 and 4, and 2 and 5 share one walking animation.
        return walkAnims[(this.bodyType % 3)];
    }

    public void setNumber(int data, Sprite sp) {
        if (GameView2.checkTamper0()) {
            return;
        }
        // numberSprite is static, so the last call sets it for every customer.
        numberSprite = sp;
        if (data < 0) {
            this.positive = false;
        } else {
            this.positive = true;
        }
        // The value must have at most four digits, since a fifth would index digits below 0. Zero
        // is stored as one digit, but paintNumber draws nothing while number is 0.
        this.number = Math.abs(data);
        data = this.number;
        this.digitCount = 0;
        if (data == 0) {
            this.digitCount += 1;
            this.digits[3] = 0;

            this.digitY[3] = (-this.digitCount * numberSprite.getHeight() / 2);
        }
        while (data > 0) {
            this.digitCount += 1;
            int digit = data % 10;
            this.digits[(4 - this.digitCount)] = ((byte) digit);
            // Each higher digit starts half a sprite height further up. For 25 with height 10,
            // digit 5 goes to index 3 at y -5 and digit 2 to index 2 at y -10, and both start
            // indices become 2.
            this.digitY[(4 - this.digitCount)] = (-this.digitCount * numberSprite.getHeight() / 2);
            data = (data - digit) / 10;
        }
        this.riseStart = (4 - this.digitCount);
        this.settleStart = (4 - this.digitCount);
    }

    public void paintNumber(Graphics g, int offsetX, int offsetY) {

        // Once every digit has settled, the number is cleared on the next frame whose
        // GameView2.frameCount is a multiple of 50, which hides it.
        if (this.settleStart == 4 && GameView2.frameCount % 50 == 0) {
            number = 0;

        }
        if (this.number > 0) {
            for (int i = 3; i >= 4 - this.digitCount; i--) {
                int x = offsetX + i * numberSprite.getWidth();
                // The sign is drawn once, one slot left of the leftmost digit at the lowest
                // digit's height: frame 10 when positive and 11 otherwise.
                if (i == 3) {
                    if (this.positive) {
                        this.numberSprite.setFrame(10);
                    } else {
                        this.numberSprite.setFrame(11);
                    }

                    this.numberSprite.setPosition(x - numberSprite.getWidth() * this.digitCount, offsetY + this.digitY[i]);

                    this.numberSprite.paint(g);
                }
                ScreenPainter.drawDigits(g, numberSprite, this.digits[i], x, offsetY + this.digitY[i]);
            }
            // Rising digits move up 2 per paint until they are three sprite heights above the
            // base, and riseStart then moves past them. With height 10, a digit starting at -10
            // stops after 10 paints at -30.
            for (int i = this.riseStart; i < this.digitY.length; i++) {

                if (this.digitY[i] <= -numberSprite.getHeight() * 3) {
                    this.riseStart = (i + 1);
                } else {
                    this.digitY[i] -= 2;
                }
            }
            // Only digits that have finished rising move back down, 2 per paint, until they reach
            // 0; settleStart then moves past them.
            for (int i = this.settleStart; i < this.digitY.length; i++) {
                if (i < this.riseStart) {
                    if (this.digitY[i] >= 0) {
                        this.settleStart = (i + 1);
                    } else {
                        this.digitY[i] += 2;
                    }
                }
            }
        }
    }
}
