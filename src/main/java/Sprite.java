/*
 * Plays one animated sprite whose frame data is held by its owning ActionSprite. attach sets the
 * owner and starts the initial action, and setAnimation looks up the action's sequence offset,
 * frame delay and frame count. update advances the ticks and, when a sequence ends, switches the
 * action according to the current level and trigger, reading and writing static state in
 * GameCanvas and TransitionScreen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 游戏的动画精灵对象 该精灵仅能属于一个ActionSprite对象.
 */
public final class Sprite {

	public ActionSprite owner; // Sprite所属的ActionSprite对象
	public int spriteId; // 当前Sprite使用的图形ID

	public int frameOffset; // 当前动画在序列中的偏值

	public int[] bounds; // 当前动作的碰撞区域信息:X,Y,width,height

	public int originX; // X坐标
	public int originY; // Y坐标

	public byte prevState; // 上一个状态
	public byte states; // 当前状态
	public short ticks; // 帧计数
	public short ticksPerFrame; // 延时帧
	public int frameLength; // 总帧数
	public short frame; // 当前帧索引

	public int startFrame; // 当前动作编号

	public short kind; // 类型索引值

	public byte trigger; // 动作类型

	public byte flags; // 特殊的状态

	public int baseX; // 设定X坐标
	public int baseY; // 设定Y坐标

	public int mode; // 初始动作
	public byte rawState; // 表示精灵的当前动作

	public boolean pendingFlag; // 特殊标记

	public int hits; // 计数值

	public boolean finished; // 完成标记

	/**
	 * Sprite类的构造函数.
	 */
	public Sprite(short type) {
		kind = type;
		ticks = 0;
		frame = 0;
		rawState = 0;
		bounds = new int[4];
		prevState = -1;
		pendingFlag = false;
		hits = 0;
		finished = false;
	}

	/**
	 * 设置当前Sprite所属的ActionSprite对象,并查询当前Sprite的ID.
	 */
	public final void attach(ActionSprite owner) {
		this.owner = owner;

		// A kind of -1 keeps the owner but skips the ID lookup and the initial action, so the
		// animation fields keep their defaults.
		if (kind == -1)
			return;

		this.spriteId = owner.indexOfId(kind);

		applyState();
	}

	/**
	 * 设置精灵当前播放的动作
	 * 
	 * @param act
	 *            动作编号
	 */
	public final void setAnimation(int act) {
		startFrame = act;
		ticks = 0;
		frame = 0;

		frameOffset = owner.findSequenceIndex(spriteId, startFrame);
		ticksPerFrame = owner.getActionDelay(spriteId, frameOffset);
		frameLength = owner.getFrameCount(spriteId, frameOffset);
	}

	/**
	 * Fills the shared bounds array with part f of the current frame, offset by the origin; every
	 * call returns the same array, so the next call overwrites it.
	 */
	public final int[] computeBounds(int f) {
		bounds[0] = originX
				+ owner.getPartX(spriteId, frameOffset, frame, f);

		bounds[1] = originY
				+ owner.getPartY(spriteId, frameOffset, frame, f);

		bounds[2] = owner.getPartWidth(spriteId, frameOffset, frame, f);
		bounds[3] = owner.getPartHeight(spriteId, frameOffset, frame, f);

		// A zero width or height moves the point by half of each extent; for example, width 8 and
		// height 0 add 4 to x and nothing to y.
		if (bounds[2] == 0 || bounds[3] == 0) {
			bounds[0] += bounds[2] >> 1;
			bounds[1] += bounds[3] >> 1;
		}

		return bounds;
	}

	/**
	 * 绘制精灵.
	 */
	public final void paint(Graphics g, int x, int y) {
		if (states < 0)
			return; // 如果当前精灵处于隐藏动作,则不绘制

		owner.draw(g, x, y, spriteId, frameOffset, frame);
	}

	private void applyState() {
		originX = baseX;
		originY = baseY;
		states = rawState;
		mode = normalizeMode(rawState);
		setAnimation(mode);
	}

	/**
	 * Returns its argument in every case, so mode always equals rawState.
	 */
	private static int normalizeMode(int state) {
		if (state == 0)
			return 0;
		if (state == 1)
			return 1;
		return state;
	}

	/**
	 * 逻辑处理: 按指定的帧数推进动画, 播放结束时切换动作
	 */
	public final void update() {
		if (states < 0)
			return;
		// This is checked before the increment, so on the first level a trigger 0 sprite in state
		// 7 sets the transition effect when ticks has reached 10.
		if (GameCanvas.levelOrder[GameCanvas.currentLevel] == 0
				&& trigger == 0 && states == 7 && ticks == 10) {
			TransitionScreen.effectAmount = 4;
			TransitionScreen.effectDelta = -2;
		}
		ticks++;// 帧计数
		// The frame index is ticks divided by the delay; for example, ticksPerFrame 3 and ticks 7
		// give frame 2.
		frame = (byte) (ticks / ticksPerFrame);// 动画帧数

		// Past the last frame, the level rules below may switch the action; a sprite they leave
		// alone replays its sequence after the reset at the end.
		if (frame >= frameLength) {
			if (GameCanvas.levelOrder[GameCanvas.currentLevel] == 0) {// 第一关

				if (trigger == 0 && states == 7) {
					// While remainingCount is positive the sprite returns to action 1; otherwise
					// the stage ends and action 8 plays with states left at 7.
					if (TransitionScreen.remainingCount > 0) {
						setAnimation(1);
						states = 1;
					} else {
						TransitionScreen.stageOver = true;
						setAnimation(8);
					}
				} else if (trigger == 1) {
					if (states == 5) {
						setAnimation(1);
						states = 1;
					}
				} else if (trigger == 3) {
					if (states == 2) {
						setAnimation(0);
						states = 0;
					}
				}
				finished = false;
			} else if (GameCanvas.levelOrder[GameCanvas.currentLevel] == 1) {// 第2关
				if (trigger == 0) {
					if (states == 6 || states == 14) {
						TransitionScreen.stageOver = true;
						if (states == 6)
							setAnimation(7);
						else
							setAnimation(15);
					} else if (states == 8) {
						// State 8 returns to the action and state saved in prevState.
						setAnimation(prevState);
						states = prevState;
					}
				} else if (trigger == 1 && states == 1 || trigger == 2
						&& states == 1 || trigger == 3 && states == 2) {

					// The condition above groups into three trigger and state pairs. A trigger 2
					// sprite ends the stage only when nothing remains; otherwise it only raises
					// pendingFlag, and its action loops.
					if (trigger == 2 && TransitionScreen.remainingCount == 0) {
						TransitionScreen.stageOver = true;
						setAnimation(2);
					} else {
						if (trigger == 2) {
							pendingFlag = true;
						} else {
							setAnimation(0);
							states = 0;
						}
					}
				}
			} else if (GameCanvas.levelOrder[GameCanvas.currentLevel] == 2) {
				if (trigger == 3 || trigger == 4) {
					if (states == 1) {
						setAnimation(0);
						states = 0;
						if (trigger == 4) {
							// Only trigger 4 sprites count a completion each time they return to
							// state 0.
							TransitionScreen.completedCount++;
						}
					}
				} else if (trigger == 7 || trigger == 5 || trigger == 6) {
					if (states == 2) {
						setAnimation(0);
						states = 0;
					}
				}
			} else if (GameCanvas.levelOrder[GameCanvas.currentLevel] == 3) {

			} else if (GameCanvas.levelOrder[GameCanvas.currentLevel] == 4) {// 第5关
				if (trigger != 0) {
					if (states == 2) {
						setAnimation(0);
						states = 0;
					}
				}
			} else if (GameCanvas.levelOrder[GameCanvas.currentLevel] == 5) {

			} else if (GameCanvas.levelOrder[GameCanvas.currentLevel] == 6) {
				if (trigger == 1) {
					if (states == 1) {
						setAnimation(2);
						states = 2;
					} else if (states == 5) {
						setAnimation(0);
						states = 0;
					}
				}
			} else if (GameCanvas.levelOrder[GameCanvas.currentLevel] == 7) {
				if (trigger == 1) {
					if (states == 1) {
						setAnimation(0);
						states = 0;
					}
				}
			}
			// Resetting both counters makes the next update start the new or repeated sequence at
			// frame 0.
			ticks = frame = 0;
		}
	}
}
