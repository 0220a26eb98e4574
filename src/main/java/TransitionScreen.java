/*
 * Runs the eight mini-game stages. The first updateStage call builds a stage's sprites; each later
 * call advances that stage's rule, moves every actor by its speed, updates its animation and
 * decays the screen shake. pressKey and releaseKey track the held direction and act on the current
 * stage. getNextState reports a pause or a finished stage together with its rank in the score
 * table. paintStage and drawStage draw the scene, and releaseStage drops the sprites so the next
 * updateStage loads afresh. Every method must get the same stage number, and the static counters
 * are shared with Sprite.update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The stage host: loads a stage's actors, runs its rule every frame, draws
 * it and hands GameCanvas the next state. A stage number is
 * GameCanvas.levelOrder[currentLevel].
 */
public final class TransitionScreen {

    // Read and written by Sprite.update
    public static boolean stageOver;       // the stage is over
    public static int remainingCount;      // rounds, waves, items or strikes left
    public static int completedCount;      // targets hit (stage 2)
    public static int effectAmount;        // screen shake, moved by effectDelta back to 0
    public static int effectDelta;

    // The score's place in the stage's top five, 5 for none
    public int rank;

    /**
     * One background colour per stage number, 0 to 7.
     */
    private static final int[] backColors = new int[]{
        0x503028, 0x282840, 0x705838, 0x181818, 0x4878B0, 0x383048, 0x386838, 0x202850
    };

    private GameCanvas canvas;
    private ActionSprite actionSprite;
    /**
     * actors, speedX and speedY run in parallel: each frame, index i's speeds are added to actor
     * i's origin.
     */
    private Sprite[] actors;
    private int[] speedX;
    private int[] speedY;
    private int lifeIndex;                 // the actor drawn once a life, -1 for none
    private boolean pauseRequested;
    /**
     * Counts frames after stageOver; getNextState waits until it exceeds 15 so the end can show.
     */
    private int endTimer;

    private int score;
    private int lives;
    private int heldDir;                   // held direction: -1 left, 1 right
    private int timer;                     // frames to the next event
    private int count;                     // frames since the event
    /**
     * Stage 3: the points of the last press, shown as "+combo". Stage 5: the run of quick presses,
     * capped at 10.
     */
    private int combo;
    private int lane;                      // stage 1: Lee's lane; stage 7: the arrow shown
    private int target;                    // stage 1: the warned lane; stage 6: where the ball falls
    /**
     * Indexed by side, 1 for left and 2 for right, to match the pupil actors' indexes.
     */
    private boolean[] targetUp = new boolean[3];

    public TransitionScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The first call loads the stage, each later one runs a frame of it.
     */
    public final void updateStage(int stage) {
        // A null actionSprite means no stage is loaded yet, so this call only loads and runs no
        // rule.
        if (actionSprite == null) {
            loadStage(stage);
            return;
        }
        // Once the stage is over, the rule stops but actors still move and animate in the loop
        // below.
        if (stageOver) {
            endTimer++;
        } else {
            switch (stage) {
                case 0:
                    updateDuel();
                    break;
                case 1:
                    updateThunder();
                    break;
                case 2:
                    updateYard();
                    break;
                case 3:
                    updateFlame();
                    break;
                case 4:
                    updateRain();
                    break;
                case 5:
                    updateFist();
                    break;
                case 6:
                    updateBall();
                    break;
                case 7:
                    updateArrows();
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].originX += speedX[i];
            actors[i].originY += speedY[i];
            actors[i].update();
        }
        // Steps the shake toward 0 and stops it there. Starting at 4 with -2, it goes 4, 2, 0.
        // Starting at 3, it goes 3, 1, then -1; the product (-1)(-2) is positive, so it is cut to
        // 0.
        if (effectAmount != 0) {
            effectAmount += effectDelta;
            if (effectAmount * effectDelta > 0) {
                effectAmount = 0;
            }
        }
    }

    private void loadStage(int stage) {
        // These statics outlive a stage, so each load clears what the last stage left.
        stageOver = false;
        remainingCount = 0;
        completedCount = 0;
        effectAmount = 0;
        effectDelta = 0;
        // The switch below must fill every index up to this count, since updateStage and drawStage
        // touch each actor.
        int actorCount = GameData.actorNames[stage].length;
        actionSprite = new ActionSprite();
        actionSprite.load(actorCount, GameData.actorIds[stage]);
        actors = new Sprite[actorCount];
        speedX = new int[actorCount];
        speedY = new int[actorCount];
        lifeIndex = -1;
        lives = 3;
        // A count of 99 keeps stage 3's "+combo" (drawn while count is below 10) hidden before the
        // first press.
        count = 99;
        switch (stage) {
            case 0:
                addActor(0, 0, 60, 190, 1);
                addActor(1, 1, 140, 186, 1);
                addActor(2, 2, 146, 160, 0);
                addActor(3, 3, 0, 0, 0);
                lifeIndex = 3;
                remainingCount = 15;
                timer = 20;
                break;
            case 1:
                lane = 1;
                // The warned lane is 0 to 2, and the spark sits at x 40 + 70 × lane: lane 2 gives
                // 180.
                target = MenuDrawer.randomInt(3);
                addActor(0, 0, 108, 240, 1);
                addActor(1, 1, 0, 40, 0);
                addActor(2, 2, 40 + 70 * target, 40, 1);
                addActor(3, 3, 0, 0, 0);
                lifeIndex = 3;
                remainingCount = 20;
                break;
            case 2:
                addActor(0, 0, 104, 200, 0);
                addActor(1, 5, 20, 206, 0);
                addActor(2, 6, 196, 206, 0);
                addActor(3, 3, 0, 0, 0);
                addActor(4, 4, 0, 0, 0);
                addActor(5, 7, 0, 0, 0);
                lifeIndex = 5;
                remainingCount = 55;
                timer = 10;
                break;
            case 3:
                addActor(0, 0, 100, 150, 0);
                remainingCount = 10;
                break;
            case 4:
                addActor(0, 0, 108, 240, 0);
                addActor(1, 1, 0, 0, 0);
                addActor(2, 2, 20, 50, 0);
                addActor(3, 3, 160, 80, 0);
                addActor(4, 4, 0, 0, 0);
                addActor(5, 5, 0, 0, 0);
                // The two clouds drift in opposite directions; updateRain turns them at the edges.
                speedX[2] = 3;
                speedX[3] = -2;
                // The charm starts inactive (-1) until dropCoin launches it.
                actors[5].states = -1;
                lifeIndex = 1;
                remainingCount = 40;
                // Drops the first coin, so remainingCount starts play at 39.
                dropCoin();
                break;
            case 5:
                addActor(0, 0, 90, 120, 0);
                // 140 frames, which the status line shows as TIME (140+13)/14 = 10.
                timer = 140;
                break;
            case 6:
                addActor(0, 0, 96, 270, 0);
                addActor(1, 1, 0, 0, 0);
                remainingCount = 25;
                timer = 10;
                break;
            case 7:
                addActor(0, 1, 90, 130, 0);
                remainingCount = 10;
                timer = 15;
                break;
            default:
                break;
        }
    }

    private void addActor(int index, int trigger, int x, int y, int state) {
        // The sprite id comes from GameCanvas.levelOrder[currentLevel], so loadStage's stage
        // argument must be that same number.
        Sprite sprite = new Sprite(GameData.actorIds[GameCanvas.levelOrder[GameCanvas.currentLevel]][index]);
        sprite.trigger = (byte) trigger;
        sprite.baseX = x;
        sprite.baseY = y;
        sprite.rawState = (byte) state;
        sprite.attach(actionSprite);
        actors[index] = sprite;
    }

    private static void setState(Sprite sprite, int state) {
        // Mirrors the state number in states, which the stage rules test.
        sprite.setAnimation(state);
        sprite.states = (byte) state;
    }

    private void loseLife() {
        // Callers must be stages whose lifeIndex is set; stage 6 lowers lives itself because its
        // lifeIndex stays -1.
        lives--;
        setState(actors[lifeIndex], 2);
        shake();
    }

    // Starts the screen shake that updateStage moves back to 0
    private static void shake() {
        effectAmount = 4;
        effectDelta = -2;
    }

    /**
     * Key down, as a game key code.
     */
    public final void pressKey(int stage, int key) {
        // Key 3 requests a pause for getNextState to report. heldDir is cleared so movement does
        // not carry on after resuming.
        if (key == 3) {
            canvas.resetPauseMenu = true;
            pauseRequested = true;
            heldDir = 0;
            return;
        }
        // Accepts both the game key codes 4 and 6 and the character codes of '4' (52) and '6'
        // (54).
        int dir = key == 4 || key == 52 ? -1 : key == 6 || key == 54 ? 1 : 0;
        if (dir != 0) {
            heldDir = dir;
        }
        // The held direction is still recorded after the stage ends, but no stage action runs.
        if (stageOver) {
            return;
        }
        switch (stage) {
            case 0:
                if (key == 10 && actors[0].states == 1 && remainingCount > 0) {
                    strike();
                }
                break;
            case 1:
                // Refused while actor 0 is in state 8 (the step started below), with no lives
                // left, or when the move would leave lanes 0 to 2: from lane 0, a left step gives
                // -1.
                if (dir != 0 && actors[0].states != 8 && lives > 0 && lane + dir >= 0 && lane + dir <= 2) {
                    lane += dir;
                    // Records the step's direction, 9 for left and 1 for right; updateThunder
                    // reads 9 to pick the falling state.
                    actors[0].prevState = (byte) (dir < 0 ? 9 : 1);
                    setState(actors[0], 8);
                }
                break;
            case 2:
                // Only when the fist (actor 3) is idle; left punches side 1 and right punches side
                // 2.
                if (dir != 0 && actors[3].states == 0) {
                    punch(dir < 0 ? 1 : 2);
                }
                break;
            case 3:
                if (key == 10 && remainingCount > 0) {
                    // Folds frames 0–15 into a size that peaks at 7: frames 7 and 8 give 7, frame
                    // 12 gives 3. combo is then 65 for size 7, 33 for size 3 and 9 for size 0.
                    int size = actors[0].frame < 8 ? actors[0].frame : 15 - actors[0].frame;
                    combo = 65 - 8 * (7 - size);
                    score += combo;
                    count = 0;
                    remainingCount--;
                    actors[0].setAnimation(0);
                    if (remainingCount == 0) {
                        stageOver = true;
                    }
                }
                break;
            case 5:
                if (key == 10 && timer > 0) {
                    // A press within 3 frames of the last one grows the run, up to 10; a slower
                    // press resets it. At a run of 10, a press scores 250 + 250 = 500. updateFist
                    // counts the frames.
                    combo = count <= 3 ? Math.min(combo + 1, 10) : 0;
                    score += 250 + 25 * combo;
                    count = 0;
                    setState(actors[0], 1);
                }
                break;
            case 7:
                // lane holds the shown arrow as game key 2, 4, 6 or 8. Fire is ignored, and any
                // other key counts as the answer, matched by game key or character code (lane +
                // 48: arrow 2 accepts 50, the character '2').
                if (lane != 0 && key != 10) {
                    if (key == lane || key == lane + 48) {
                        // count is the frames since the arrow showed. At 10 frames the answer
                        // scores 120, and since updateArrows withdraws the arrow after 20 frames,
                        // a right answer scores at least 70.
                        score += Math.max(170 - 5 * count, 0);
                        setState(actors[0], 1);
                    } else {
                        shake();
                    }
                    // Any answer clears the arrow, and the next one comes 8 to 19 frames later.
                    lane = 0;
                    timer = 8 + MenuDrawer.randomInt(12);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key up.
     */
    public final void releaseKey(int stage, int key) {
        // Clears the direction only when the released key is the held direction, so pressing right
        // and then releasing left keeps moving right.
        if ((key == 4 || key == 52) && heldDir < 0 || (key == 6 || key == 54) && heldDir > 0) {
            heldDir = 0;
        }
    }

    /**
     * -13 after a pause, -22 once the stage is over and its end has shown, else -1.
     */
    public final int getNextState(int stage) {
        if (pauseRequested) {
            pauseRequested = false;
            return -13;
        }
        if (stageOver && endTimer > 15) {
            GameCanvas.finalScore = score;
            // Starts at the table length (5 for none) and walks from the last entry to the first;
            // it ends at the lowest index whose score is beaten. With the table 900, 700, 500,
            // 300, 100 and a score of 600, the rank is 2.
            rank = canvas.levelScores[stage].length;
            for (int i = canvas.levelScores[stage].length - 1; i >= 0; i--) {
                if (score > canvas.levelScores[stage][i]) {
                    rank = i;
                }
            }
            return -22;
        }
        return -1;
    }

    // Stage 0: strike when the rival's guard is open (the fire marker shows)
    private void updateDuel() {
        // Actor 2 in state 1 is the open guard. It closes after 10 frames and reopens 10 to 29
        // frames later.
        if (actors[2].states == 1) {
            if (++count >= 10) {
                setState(actors[2], 0);
                timer = 10 + MenuDrawer.randomInt(20);
            }
        } else if (--timer <= 0) {
            setState(actors[2], 1);
            count = 0;
        }
    }

    private void strike() {
        remainingCount--;
        setState(actors[0], 7);
        if (actors[2].states == 1) {
            // A strike on the frame the guard opens scores 500; one at count 9 scores 230.
            score += 200 + 30 * (10 - count);
            setState(actors[1], 5);
            setState(actors[2], 0);
            timer = 10 + MenuDrawer.randomInt(20);
        } else {
            loseLife();
            // The third blocked strike leaves no strikes.
            if (lives == 0) {
                remainingCount = 0;
            }
        }
    }

    // Stage 1: step out of the lane the spark warns before the lightning falls
    private void updateThunder() {
        Sprite lee = actors[0];
        Sprite spark = actors[2];
        // Lane centres lie at x 38, 108 and 178; Lee slides toward his lane by up to 24 pixels a
        // frame.
        int laneX = 38 + 70 * lane;
        lee.originX = lee.originX < laneX ? Math.min(lee.originX + 24, laneX) : Math.max(lee.originX - 24, laneX);
        if (spark.pendingFlag && lives > 0) {
            // Cleared here so each fall is handled once, as one wave.
            spark.pendingFlag = false;
            actors[1].originX = 40 + 70 * target;
            setState(actors[1], 1);
            if (lane == target) {
                loseLife();
                if (lives == 0) {
                    setState(lee, lee.prevState == 9 ? 14 : 6);
                }
            } else {
                // Later waves score more: the first (20 left) scores 250, the last (1 left) scores
                // 725.
                score += 250 + 25 * (20 - remainingCount);
            }
            remainingCount--;
            target = MenuDrawer.randomInt(3);
            spark.originX = 40 + 70 * target;
            // Set from the waves done: 0 for the first four, then rising by one every four waves.
            spark.ticks = (short) ((20 - remainingCount) / 4);
        }
    }

    // Stage 2: punch the pupil that pops up before he ducks
    private void updateYard() {
        for (int side = 1; side <= 2; side++) {
            // A pupil back in state 0 while still marked up got away unpunched.
            if (targetUp[side] && actors[side].states == 0) {
                targetUp[side] = false;
                loseLife();
                if (lives == 0) {
                    stageOver = true;
                }
            }
        }
        // If the chosen side is already up, that turn is skipped, but the timer still resets. The
        // interval is 12 frames at the start and falls to its floor of 4 after 48 pupils.
        if (--timer <= 0 && remainingCount > 0) {
            int side = 1 + MenuDrawer.randomInt(2);
            if (!targetUp[side]) {
                setState(actors[side], 2);
                actors[side].ticks = (short) ((55 - remainingCount) / 6);
                targetUp[side] = true;
                remainingCount--;
            }
            timer = Math.max(12 - (55 - remainingCount) / 6, 4);
        }
        // Waits until every pupil has appeared, none is still up and the hit actor (4) is back in
        // state 0.
        if (remainingCount == 0 && !targetUp[1] && !targetUp[2] && actors[4].states == 0) {
            stageOver = true;
        }
        // The score is rebuilt each frame from completedCount, which Sprite.update writes: 20 per
        // hit.
        score = completedCount * 20;
    }

    private void punch(int side) {
        actors[3].originX = side == 1 ? 66 : 158;
        actors[3].originY = 218;
        setState(actors[3], 1);
        if (targetUp[side]) {
            targetUp[side] = false;
            setState(actors[side], 0);
            // Places the hit actor on the punched pupil.
            actors[4].originX = actors[side].originX - 2;
            actors[4].originY = actors[side].originY + 4;
            setState(actors[4], 1);
        }
    }

    // Stage 3: the score shown after a press fades
    private void updateFlame() {
        count++;
    }

    // Stage 4: catch the coins that drop from the clouds
    private void updateRain() {
        Sprite lee = actors[0];
        Sprite coin = actors[4];
        Sprite power = actors[5];
        // Lee moves 10 pixels a frame, kept within x 0 to 216.
        lee.originX = Math.max(0, Math.min(216, lee.originX + 10 * heldDir));
        // Changes state only when moving no longer matches state 1, so the animation is not
        // restarted every frame.
        if ((heldDir != 0) != (lee.states == 1)) {
            setState(lee, heldDir != 0 ? 1 : 0);
        }
        for (int i = 2; i <= 3; i++) {
            // Turns a cloud only while it heads further out past 0 or 192, so it cannot flip back
            // on the next frame.
            if (actors[i].originX < 0 && speedX[i] < 0 || actors[i].originX > 192 && speedX[i] > 0) {
                speedX[i] = -speedX[i];
            }
        }
        // A coin in state 0 with no fall speed is waiting to drop; a catch clears the speed, and a
        // landing drops the next coin at once.
        if (coin.states == 0 && speedY[4] == 0) {
            dropCoin();
        } else if (coin.states == 0 && catches(coin, 12)) {
            score += 150;
            setState(coin, 2);
            speedY[4] = 0;
        } else if (coin.states == 0 && coin.originY >= 268) {
            loseLife();
            dropCoin();
        }
        if (power.states == 0 && speedY[5] == 0) {
            power.states = -1;
        } else if (power.states == 0 && catches(power, 16)) {
            score += 500;
            setState(power, 2);
            speedY[5] = 0;
        } else if (power.states == 0 && power.originY >= 268) {
            power.states = -1;
        }
        // Ends on no lives, or once both coin and charm are -1 after the last coin.
        if (lives == 0 || coin.states < 0 && power.states < 0) {
            stageOver = true;
        }
    }

    private boolean catches(Sprite item, int size) {
        Sprite lee = actors[0];
        // Lee's catch box is 24 wide and 40 tall from his origin, and the item a square of the
        // given size. With Lee at x 90, a 12-pixel coin at x 100 overlaps, since 112 > 90 and 100
        // < 114.
        return item.originY + size >= lee.originY && item.originY < lee.originY + 40
            && item.originX + size > lee.originX && item.originX < lee.originX + 24;
    }

    private void dropCoin() {
        if (remainingCount == 0) {
            actors[4].states = -1;
            speedY[4] = 0;
            return;
        }
        remainingCount--;
        // Alternates clouds: 39 left uses cloud 3, 38 uses cloud 2.
        int cloud = 2 + remainingCount % 2;
        setState(actors[cloud], 2);
        setState(actors[4], 0);
        actors[4].originX = actors[cloud].originX + 18;
        actors[4].originY = actors[cloud].originY + 20;
        // Falls faster as coins run out: speed 5 with 39 left, 11 with 0 left.
        speedY[4] = 5 + (40 - remainingCount) / 6;
        // Launches the charm from the other cloud (5 − cloud swaps 2 and 3) at 32, 24, 16, 8 and 0
        // left, unless a charm is still active.
        if (remainingCount % 8 == 0 && actors[5].states < 0) {
            Sprite other = actors[5 - cloud];
            setState(actors[5], 0);
            actors[5].originX = other.originX + 16;
            actors[5].originY = other.originY + 20;
            speedY[5] = 4;
        }
    }

    // Stage 5: ten seconds of presses
    private void updateFist() {
        timer--;
        count++;
        // Keeps the press pose for 2 frames.
        if (actors[0].states == 1 && count >= 2) {
            setState(actors[0], 0);
        }
        if (timer <= 0) {
            stageOver = true;
        }
    }

    // Stage 6: move the frame under the thrown ball
    private void updateBall() {
        Sprite frame = actors[0];
        Sprite ball = actors[1];
        // The frame moves 12 pixels a frame, kept within x 0 to 192.
        frame.originX = Math.max(0, Math.min(192, frame.originX + 12 * heldDir));
        if (ball.states == 0) {
            if (remainingCount == 0 || lives == 0) {
                stageOver = true;
            } else if (--timer <= 0) {
                remainingCount--;
                // The ball starts at x 20 to 219 and is aimed at x 10 to 215.
                ball.originX = 20 + MenuDrawer.randomInt(200);
                ball.originY = 30;
                target = 10 + MenuDrawer.randomInt(206);
                speedY[1] = 0;
                setState(ball, 1);
            }
        } else if (ball.states == 2) {
            // The first frame of state 2 sets the fall speed, 6 plus one for every 5 balls thrown.
            // The sideways speed spreads the gap to the target over the 226-pixel drop from y 30
            // to 256: from 50 to 150 at speed 6, it is 100 × 6 / 226 = 2.
            if (speedY[1] == 0) {
                speedY[1] = 6 + (25 - remainingCount) / 5;
                speedX[1] = (target - ball.originX) * speedY[1] / 226;
            }
            if (ball.originY >= 256) {
                // The distance between the ball's centre (x + 7) and the frame's centre (x + 24).
                // A miss of 0 scores 180, 10 scores 172, 28 scores 100, and more than 28 loses a
                // life.
                int miss = Math.abs(ball.originX + 7 - frame.originX - 24);
                speedX[1] = 0;
                speedY[1] = 0;
                timer = 8;
                if (miss <= 28) {
                    score += 100 + 4 * Math.min(20, 28 - miss);
                    ball.originY = 256;
                    setState(ball, 5);
                } else {
                    setState(ball, 0);
                    lives--;
                    shake();
                }
            }
        }
    }

    // Stage 7: an arrow shows; its direction pressed in time scores
    private void updateArrows() {
        if (lane == 0) {
            if (--timer <= 0) {
                if (remainingCount == 0) {
                    stageOver = true;
                } else {
                    // Gives 2, 4, 6 or 8, the same game keys pressKey compares against.
                    lane = 2 * (1 + MenuDrawer.randomInt(4));
                    count = 0;
                    remainingCount--;
                }
            }
        } else if (++count > 20) {
            lane = 0;
            timer = 8 + MenuDrawer.randomInt(12);
        }
    }

    /**
     * The scene and its score line.
     */
    public final void paintStage(int stage, Graphics graphics) {
        drawStage(stage, graphics);
        if (actors == null) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.fontRenderer.drawStringWithImage(graphics, "SCORE " + score, 4, 4, 20, GameCanvas.fontImage, 9, 17);
        String status;
        switch (stage) {
            case 0:
                status = "STRIKES " + remainingCount;
                break;
            case 1:
                status = "WAVES " + remainingCount;
                break;
            case 2:
                status = "PUPILS " + remainingCount;
                break;
            case 3:
                status = "PRESSES " + remainingCount;
                break;
            case 4:
                status = "COINS " + remainingCount;
                break;
            case 5:
                // Counts 14 frames as a second, rounded up: timer 15 shows 2.
                status = "TIME " + (Math.max(timer, 0) + 13) / 14;
                break;
            case 6:
                status = "BALLS " + remainingCount + " LIVES " + lives;
                break;
            default:
                status = "ROUNDS " + remainingCount;
                break;
        }
        GameCanvas.fontRenderer.drawStringWithImage(graphics, status, 236, 24, 24, GameCanvas.fontImage, 9, 17);
        // Shows the last flame press's points for 10 frames; the press resets count, and
        // updateFlame raises it.
        if (stage == 3 && count < 10) {
            GameCanvas.fontRenderer.drawStringWithImage(graphics, "+" + combo, 120, 100, 17, GameCanvas.fontImage, 9, 17);
        }
        MenuDrawer.drawSoftKey(graphics, canvas.softKeyImage, 2);
    }

    /**
     * The scene alone, drawn behind the pause menu and the master's comment.
     */
    public final void drawStage(int stage, Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(backColors[stage]);
        graphics.fillRect(0, 0, 240, 320);
        if (actors == null) {
            return;
        }
        // The shake flips sign each frame; it offsets actors sideways and the floor strip
        // vertically.
        int shake = (GameCanvas.frameCounter & 1) == 0 ? effectAmount : -effectAmount;
        graphics.setColor(0x202020);
        graphics.fillRect(0, 282 + shake, 240, 38);
        for (int i = 0; i < actors.length; i++) {
            if (i == lifeIndex) {
                // The life actor is drawn once per remaining life, leftward from x 224 at 16-pixel
                // steps.
                for (int j = 0; j < lives; j++) {
                    actors[i].paint(graphics, 224 - 16 * j, 6);
                }
            } else {
                actors[i].paint(graphics, actors[i].originX + shake, actors[i].originY);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (stage == 7 && lane != 0) {
            graphics.setColor(0xffffff);
            int dx = lane == 4 ? -1 : lane == 6 ? 1 : 0;
            int dy = lane == 2 ? -1 : lane == 8 ? 1 : 0;
            // The tip lies 40 pixels from (120, 160) in the arrow's direction. For lane 6 the
            // points are (160,160), (110,130) and (110,190).
            graphics.fillTriangle(120 + 40 * dx, 160 + 40 * dy, 120 - 30 * dy - 10 * dx, 160 - 30 * dx - 10 * dy,
                120 + 30 * dy - 10 * dx, 160 + 30 * dx - 10 * dy);
        }
        if (stage == 5) {
            graphics.setColor(0xffc040);
            // A 200-pixel bar full at timer 140: timer 70 gives 100 pixels.
            graphics.fillRect(20, 250, Math.max(timer, 0) * 200 / 140, 10);
        }
    }

    /**
     * Drops the stage's sprites and images.
     */
    public final void releaseStage(int stage) {
        if (actionSprite != null) {
            actionSprite.release();
        }
        // A null actionSprite makes the next updateStage load the stage again.
        actionSprite = null;
        actors = null;
    }
}
