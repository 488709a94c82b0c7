package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.anim.Animation;

/**
 * A pet walks along one row of table slots, is sent to a free table to serve or a busy one to wait,
 * and otherwise wanders; its state round-trips through save and the stream constructor.
 */
public class Pet {

    public static final byte ACTION_IDLE = 0;
    public static final byte ACTION_EAT = 1;
    public static final byte ACTION_WALK_LEFT = 2;
    public static final byte ACTION_WALK_RIGHT = 3;
    /**
     * Frames for walking either way step through this cycle, so each pose is held for two steps:
     * 0,0,1,1,2,2,1,1.
     */
    public static final byte[] animFrames = new byte[]{0,0,1,1,2,2,1,1};
    Animation body;
    /**
     * Shared by every pet and loaded once by whichever pet is built first.
     */
    static Sprite sprite;

    public Pet(byte petType){
        this.petType = petType;
        initParts();
    }
    void initParts() {
        if (sprite == null) {
            sprite = Utils.createSprite("/images/icon_girl.png", 2, 5);
        }
        rebuildBody();
        // Each body is paired with a head animation picked by pet type; rebuildBody keeps this
        // pairing.
        body.nextAnim = Animation.load("head" + petType);
        body.nextAnim.partThreshold = 11;
    }

    /**
     * Reloads the body for the current bodyType and carries over frame, origin, threshold and
     * nextAnim, so a pet that is already drawn keeps its place and its head.
     */
    void rebuildBody() {
        if (body != null) {
            int frameCache = body.currentFrame;
            int x = body.originX, y = body.originY;
            short t = body.partThreshold;
            Animation c = body.nextAnim;
            body = Animation.load("body" + bodyType);
            body.partThreshold = t;
            body.nextAnim = c;
            body.setFrame(frameCache);
            body.setOrigin(x, y);
        } else {
            body = Animation.load("body" + bodyType);
        }
    }
    /**
     * X,Y anchor for each table slot index 0..4; approach uses only the X value.
     */
    public static short[][] slotPositions  = new short[][]{{197,65},{52,65},{52,134},{197,134},{342,134}};
    /**
     * Fields are read in exactly the order save writes them, and both must change together. A
     * target index with no matching table leaves target null. An exception is printed, and the pet
     * keeps whatever was read before it, with a body for its type.
     */
    public Pet(DataInputStream in,GameLevel level){
        try {
            this.petType = in.readByte();
            this.bodyType = in.readByte();
            this.tick = in.readInt();
            this.row = in.readByte();
            this.action = in.readByte();
            this.frameIndex = in.readInt();
            this.offsetX = in.readInt();
            this.animTimer = in.readInt();
            this.idleTicks = in.readInt();
            boolean hasTarget = in.readBoolean();
            if (hasTarget) {
                byte idx = in.readByte();
                for (int i = 0; i < level.tables.length; i++) {
                    if (level.tables[i].index == idx) {
                        this.target = level.tables[i];
                    }
                }
            }
            this.wanderSlot = in.readByte();
            this.wanderRow = in.readByte();
            this.decisionTimer = in.readInt();
            this.serving = in.readBoolean();
            // Runs after the fields are read because the body it loads depends on petType and
            // bodyType. The origin comes last because only the body can hold it.
            initParts();
            body.setOrigin(in.readShort(), in.readShort());
        } catch (Exception e) {
            e.printStackTrace();
            if (body == null) {
                initParts();
            }
        }

    }

    void save(DataOutputStream out) {
        try {
            out.writeByte(petType);
            out.writeByte(bodyType);
            out.writeInt(tick);
            out.writeByte(row);
            out.writeByte(action);
            out.writeInt(frameIndex);
            out.writeInt(offsetX);
            out.writeInt(animTimer);
            out.writeInt(idleTicks);
            if (target != null) {
                out.writeBoolean(true);
                out.writeByte(target.index);
            } else {
                out.writeBoolean(false);
            }
            out.writeByte(wanderSlot);
            out.writeByte(wanderRow);
            out.writeInt(decisionTimer);
            out.writeBoolean(serving);
            // The origin is written as a short, so values outside -32768..32767 wrap when loaded.
            out.writeShort(body.getOriginX());
            out.writeShort(body.getOriginY());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void resetTarget() {
        this.serving = false;
        this.target = null;
        this.idleTicks = 0;
    }
    /**
     * Sets the origin directly; nothing here checks row or slot.
     */
    void moveTo(int x,int y){
        body.setOrigin(x,y);
    }
    /**
     * Walking left moves 4 px left and walking right 4 px right on each animation step. Idle and
     * eat stay in place.
     */
    void setAction(byte action){
        this.action = action;
        switch (action){
            case ACTION_IDLE:
                offsetX = 0;
                break;
            case ACTION_EAT:
                offsetX = 0;
                break;
            case ACTION_WALK_LEFT:
                offsetX = -4;
                break;
            case ACTION_WALK_RIGHT:
                offsetX = 4;
                break;

        }
    }

    /**
     * Advances animation and position once every animInterval calls. With 3, the pet moves 4
     * pixels every third frame.
     */
    void render(Graphics g,int offX,int offY){
        animTimer++;
        if(animTimer % GameTables.animInterval == 0){
            frameIndex = (frameIndex + 1) % animFrames.length;
            body.setOrigin(body.getOriginX()+offsetX, body.getOriginY());
        }
        switch (action){
            case ACTION_IDLE:
                paintSprite(g,offX,offY);
                body.setFrame(1);
                break;
            case ACTION_EAT:
                paintSprite(g,offX,offY);

                body.setFrame(0);
                break;
            case ACTION_WALK_LEFT:
                body.setFrame(2+animFrames[frameIndex]);
                break;
            case ACTION_WALK_RIGHT:
                body.setFrame(5+animFrames[frameIndex]);
                break;

        }
        body.drawAt(g,offX,offY);
    }
    /**
     * Centres the sprite over the body horizontally and puts its bottom edge on the body origin Y.
     */
    void paintSprite(Graphics g,int offX,int offY){
        if (GameView2.checkTamper1()){
            return;
        }
        int x = body.getOriginX() + (body.getWidth() - sprite.getWidth()) / 2 + offX;
        int y = body.getOriginY() - sprite.getHeight() + offY;
        sprite.setPosition(x,y);
        sprite.paint(g);
    }

    /**
     * Starts at a random index and wraps, so any qualifying frame can be chosen. If no entry is at
     * least 100 outside indices 2, 5 and 9, the sprite frame is left unchanged.
     */
    void setRandomFrame(int[] trainProgress) {
        int start = Utils.randomInt(trainProgress.length);
        for (int n = 0; n < trainProgress.length; n++) {
            int i = (start+n) % trainProgress.length;
            if (trainProgress[i] >= 100&&i!=2&&i!=5&&i!=9) {
                sprite.setFrame(i);
                break;
            }
        }
    }
    /**
     * Runs once per tick. The order of checks is: settle the current meal, wait at a busy table,
     * pick a new table, then wander. Only one of these runs each tick.
     */
    void think(GameLevel level){
        // Checked before tick increments, so the very first call with tick 0 already adds score.
        if (tick % 1000 == 0) {
            level.addScore(getScoreRate());
        }
        tick++;
        if (target != null) {
            // A negative index means the table has been removed, so the pet drops it and its meal.
            if (target.index < 0) {
                resetTarget();
                return;
            }
            if (serving) {
                idleTicks++;
                // The meal settles on the 101st tick after arrival. The bill is the sum of
                // getFoodPrice for each guest's food, and score is the sum of getFoodScore.
                if (idleTicks > 100) {
                    //超过100个tick后结算
                    target.start(randomAction());
                    target.setState((byte) 3);
                    int cost = 0;
                    int score = 0;
                    for(int i = 0; i < target.items.size(); i++) {
                        Customer item = (Customer) target.items.elementAt(i);
                        cost += GameTables.getFoodPrice(item.foodType);
                        score += GameTables.getFoodScore(item.foodType);
                    }
                    target.setValue(cost, GameView2.moneyDigits);
                    level.addMoney(cost);
                    level.addScore(score);
                    resetTarget();
                }
            } else {
                if (approach(target.index, target.getPhase())) {
                    serving = true;
                    target.setState((byte) 1);
                    switch (row){
                        case 0:
                            setAction(ACTION_IDLE);
                            break;
                        case 1:
                            setAction(ACTION_EAT);
                            break;

                    }
                }
            }
            return;
        }
        if(pendingTarget!=null){
            if(pendingTarget.index<0){
                pendingTarget = null;
                return;
            }
            if(approach(pendingTarget.index,pendingTarget.getPhase())){
                for (int j = 0; j < pendingTarget.items.size(); j++) {
                    Customer item = (Customer) pendingTarget.items.elementAt(j);
                    // Only guests still without a seat get a random seat 0..2.
                    if (item.seatIndex == -1) {
                        item.seatIndex = (byte)Utils.randomInt(3);
                    }
                }
                switch (row){
                    case 0:
                        setAction(ACTION_IDLE);
                        break;
                    case 1:
                        setAction(ACTION_EAT);
                        break;

                }
                // Gives waiting score only on frames divisible by 100, so a pet waiting briefly
                // may earn nothing.
                if(GameView2.frameCount%100 ==0){
                    int score = GameTables.getSpeed(petType)*(10);
                    level.addScore(score);
                    pendingTarget.setValue(score, GameView2.scoreDigits);
                }
            }
        }else{
            target = findFreeTarget(level);
            if(target!=null){
                setRandomFrame(level.trainProgress);
            }else{
                pendingTarget = findBusyTarget(level);
                if(pendingTarget!=null){
                    setRandomFrame(level.trainProgress);
                }else{
                    // Rerolls the wander goal when the counter is a multiple of 1000 and also when
                    // the current goal is reached. A roll of 0–1 targets row 0, and 2–4 targets
                    // row 1.
                    if(decisionTimer++ % 1000 == 0){
                        wanderSlot = (byte) Utils.randomInt(5);
                        if(wanderSlot < 2){
                            wanderRow = 0;
                        } else{
                            wanderRow = 1;
                        }
                    }else{
                        if(approach(wanderSlot,wanderRow)){
                            wanderSlot = (byte) Utils.randomInt(5);
                            if(wanderSlot < 2){
                                wanderRow = 0;
                            } else{
                                wanderRow = 1;
                            }
                        }
                    }
                }

            }
        }
    }
    /**
     * Returns true once the pet is inside the band from slot X−10 to slot X+20 on a slot with the
     * same row. Otherwise it sets the walk direction. When the rows differ, the pet walks left
     * until it is fully off the left edge, then switches row and moves to the other row's Y.
     */
    public boolean approach(int slot,int targetRow){
        if(slot<0){
            System.out.println(this.target+" "+this.pendingTarget);
            return false;
        }
        if(row==targetRow){
            if(body.getOriginX()>slotPositions[slot][0]-10
                        &&body.getOriginX()<slotPositions[slot][0]+20){
                return true;
            }else if(body.getOriginX()>slotPositions[slot][0]+20){
                setAction(ACTION_WALK_LEFT);
            }else if(body.getOriginX()<slotPositions[slot][0]-10){
                setAction(ACTION_WALK_RIGHT);
            }
        }else{
            if(action==ACTION_IDLE||action==ACTION_EAT){
                setAction(ACTION_WALK_LEFT);
            }
            if(row==0){
                if(body.getOriginX()<-body.getWidth()){
                    setAction(ACTION_WALK_RIGHT);
                    row=1;
                    body.setOrigin(body.getOriginX(), GameLevel.ROW1_Y);
                }else if(body.getOriginX()>slotPositions[0][0]+20){
                    setAction(ACTION_WALK_LEFT);
                }
            }else if(row==1){
                if(body.getOriginX()<-body.getWidth()){
                    setAction(ACTION_WALK_RIGHT);
                    row=0;
                    body.setOrigin(body.getOriginX(), GameLevel.ROW0_Y);
                }else if(body.getOriginX()>slotPositions[4][0]+40){
                    setAction(ACTION_WALK_LEFT);
                }
            }
        }
        return false;
    }
    /**
     * Roughly maps the pet's X into a slot index for its row; the boundaries are 144 and 288.
     * Outside -50..288 the result is 4.
     */
    public int getZone(){
        if(body.getOriginX()>=-50&&body.getOriginX()<240/2*1.2f){
            switch (row){
                case 0:
                    return 1;
                case 1:
                    return 2;
            }
        }else if(body.getOriginX()>=240/2*1.2f&&body.getOriginX()<240*1.2f){
            switch (row){
                case 0:
                    return 0;
                case 1:
                    return 3;
            }
        }else{
            //4 表示不在任何区域内
            return 4;
        }
        return 0;
    }
    /**
     * Picks a table that is present, inactive and has no pet, preferring the one whose index is
     * closest to getZone(). On a tie, the earlier table is kept.
     */
    public ScoreCounter findFreeTarget(GameLevel level){
        ScoreCounter target = null;
        for (int i = 0; i < level.tables.length; i++) {
            if(level.tables[i].index>=0&&!level.tables[i].active&&!level.hasPetAtTable(level.tables[i])){
                if(target==null){
                    target = level.tables[i];
                }else{
                    int t1 = Math.abs(target.index-getZone());
                    int t2 = Math.abs(level.tables[i].index-getZone());
                    if(t2<t1){
                        target = level.tables[i];
                    }
                }
            }
        }
        return target;
    }

    /**
     * Same choice as findFreeTarget, but among active tables.
     */
    public ScoreCounter findBusyTarget(GameLevel level){
        ScoreCounter target = null;
        for (int i = 0; i < level.tables.length; i++) {
            if(level.tables[i].index>=0&&level.tables[i].active&&!level.hasPetAtTable(level.tables[i])){
                if(target==null){
                    target = level.tables[i];
                }else{
                    int t1 = Math.abs(target.index-getZone());
                    int t2 = Math.abs(level.tables[i].index-getZone());
                    if(t2<t1){
                        target = level.tables[i];
                    }
                }
            }
        }
        return target;
    }


    /**
     * The higher the speed class, the higher the random result. Speed 5 gives 3–4 and speed 1
     * gives 1–2. Any other value gives 0.
     */
    public int randomAction(){
        switch (getSpeed()) {
            case 5:
                return Utils.randomInt(2) + 3;
            case 4:
                return Utils.randomInt(3) + 2;
            case 3:
                return Utils.randomInt(2) + 2;
            case 2:
                return Utils.randomInt(3) + 1;
            case 1:
                return Utils.randomInt(2) + 1;
        }
        return 0;
    }
    public int getScoreRate() {
        return GameTables.getScoreRate(petType);
    }
    public int getSpeed() {
        return GameTables.getSpeed(petType);
    }
    byte petType;
    //身体类型
    byte bodyType;

    /**
     * 0 and 1 are the two rows; approach flips between them.
     */
    byte row = 0;
    byte action;
    int frameIndex;
    int offsetX;
    int animTimer;
    int tick;
    ScoreCounter target;
    ScoreCounter pendingTarget;
    int idleTicks;

    byte wanderSlot;
    byte wanderRow;
    int decisionTimer;
    boolean serving;
}
