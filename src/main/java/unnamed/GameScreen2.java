/*
 * Abstract base for a stage screen that runs a numeric state machine around a subclass's gameplay:
 * subclasses supply advanceTurn, paintGame and getOutcome, and update either advances the turn or
 * reacts to the outcome depending on state. load reads the stage texts from the save store, sets
 * the score and HUD sprites, then navigate(-1) walks through the intro text into the first play
 * state, and unload releases everything. setState applies each new state's side effects (timer,
 * music, lives, timestamps), while update moves timed states on by comparing against stateTime.
 * paint draws the subclass scene first, then either the text frame or the timer bar, score, lives
 * counter and prompt or result icon.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen2 extends GameScreen implements ResultSource {

	/**
	 * Created by startTimer; setState calls pause() on entering state 2 and resume() on entering
	 * state 12, and enterPause and endRound call resume() too.
	 */
	public Stopwatch timer;
	/**
	 * Divisor in paintTimer, which reads it only after startTimer has set timerStarted.
	 */
	private long timerDuration = 0L;
	private boolean timerStarted = false;
	/**
	 * Stays -1 until load calls navigate, which sets 0 or 1 directly or goes through setState.
	 */
	public int state = -1;
	/**
	 * Timestamp taken on entering states 3, 4, 5, 8, 12, 13 and 14, and again in onShow while in
	 * state 8; update measures the timed delays from it.
	 */
	private long stateTime;
	private Sprite promptSprite;
	private String introText = "";
	private String secondIntroText = "";
	private String winText = "";
	private String loseText = "";
	public int stageNumber;
	public boolean returnsToMainMenu;
	// largest score that is displayed (10^5 - 1)
	private final int maxScore;
	private int score = 0;
	private String scoreText = "";
	private int highestLives;
	public int lives;
	/**
	 * With 1, leaving the intro goes to prompt state 4; any other value goes to state 3.
	 */
	private int startMode = 1;
	private int roundCount;
	public Sprite counterIcon;
	private Sprite counterBackground;
	private final int[] counterPosition = { 4, 9 };
	private final int[] counterTextOffset = { 6, 18 };
	public Sprite topIcon;
	public final int[] timerBarOffset = { 26, 12 };
	public Sprite menuIcon;
	private final int[] menuOffset = { 10, 5 };
	public Sprite timerBar;
	public Sprite timerFrame;
	public Sprite centerIcon;
	public boolean timerVisible = true;
	public int timerSpacing = 12;
	private boolean fireLocked;
	private int result;
	private Effects effects;
	private Sprite iTitleLabel;
	public boolean textFrameShown = true;

	public GameScreen2(String id, int startMode, int stageNumber,
			boolean returnsToMainMenu) {
		super(id);
		this.startMode = startMode;
		this.stageNumber = stageNumber;
		this.returnsToMainMenu = returnsToMainMenu;
		// Starts at 10 and multiplies by 10 four times, so i ends at 100000.
		int i = 10;
		int j = 0;
		for (; j < 4; j++) {
			i *= 10;
		}
		maxScore = i - 1;
	}

	private void loadTexts() {
		SaveStore store = canvas.midlet.saveStore;
		try {
			// The record name is 'g' followed by the stage, e.g. "g3" for stage 3; the intro key
			// also carries the difficulty.
			store.open('g' + "" + stageNumber);
			introText = store.readString("IT" + MainCanvas.getDifficulty())
					+ MainCanvas.gValue;
			secondIntroText = "";
			winText = store.readString("GR");
			loseText = store.readString("BR");
		} catch (IOException e) {
			// Texts keep their earlier values, empty at first; the finally block still closes the
			// store.
			return;
		} finally {
			store.close();
		}
	};

	public void load() {
		// The canvas score carries over between stages, except when coming back from the map or
		// returning to the main menu, where it restarts at 0.
		setScore((!MainCanvas.backFromMap && !returnsToMainMenu) ? ((MainCanvas) canvas).gameScore : 0);
		loadTexts();
		iTitleLabel = Sprite.load(MainCanvas.titlesImage, 1, 5);
		// Needs loadTexts and iTitleLabel done first, because navigate reads introText and sets
		// the label frame.
		navigate(-1);
		centerIcon = Sprite.load("046.png", 1, 2);
		promptSprite = Sprite.load("037.png", 1, 2);
		// Centres the prompt in the area above the bottom bar.
		promptSprite.setPosition((getWidth() - promptSprite.width) / 2,
				(getHeight() - MainCanvas.bottomBar.height - promptSprite.height) / 2);
		MainCanvas.getRenderer().clear();
		topIcon = Sprite.load("049.png");
		topIcon.setPosition(getWidth() - topIcon.width, 0);
		menuIcon = Sprite.load("035.png");
		// Positioned from topIcon, so topIcon has to be placed first.
		menuIcon.setPosition(topIcon.x + menuOffset[0], menuOffset[1]);
		effects = ((MainCanvas) canvas).effects;
	};

	public void unload() {
		if (counterIcon != null) {
			counterIcon.release();
			counterIcon = null;
		}

		if (counterBackground != null) {
			counterBackground.release();
			counterBackground = null;
		}
		if (topIcon != null) {
			topIcon.release();
			topIcon = null;
		}
		if (menuIcon != null) {
			menuIcon.release();
			menuIcon = null;
		}
		if (timerBar != null) {
			timerBar.release();
			timerBar = null;
		}
		if (timerFrame != null) {
			timerFrame.release();
			timerFrame = null;
		}
		if (centerIcon != null) {
			centerIcon.release();
			centerIcon = null;
		}
		if (promptSprite != null) {
			promptSprite.release();
			promptSprite = null;
		}
		if (iTitleLabel != null) {
			iTitleLabel.release();
			iTitleLabel = null;
		}
		introText = null;
		secondIntroText = null;
		timer = null;
		winText = null;
		loseText = null;
		scoreText = null;
		MainCanvas.getRenderer().clear();
		((MainCanvas) canvas).pauseMusic();
		((MainCanvas) canvas).stopMusic();
		MainCanvas.getRenderer().clear();
		effects = null;
		System.gc();
	};

	public void onShow() {
		// States 0, 1, 9, 15 and 8 keep their text screen; only state 8 restarts its 3 s display
		// time.
		if (state == 0 || state == 1 || state == 9 || state == 15 || state == 8) {
			if (state == 8) {
				stateTime = System.currentTimeMillis();
			}
		} else {
			if (state == 2) {
				if (timer != null && timerStarted) {
					timer.pauseSync();
				}
			} else {
				iTitleLabel.setFrame(MainCanvas.pausedFrame);
				MainCanvas.getRenderer().setLabel(iTitleLabel,
						MainCanvas.replaceLineBreaks(MainCanvas.pgString));
				((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath1,
						MainCanvas.imagePath5);
			}
		}
	};

	public void enterPause() {
		// Text and result states ignore a pause request; all other states switch to 16.
		if (state != 0 && state != 1 && state != 9 && state != 15 && state != 8) {
			setState(16);
			if (timer != null) {
				timer.resume();
			}

			((MainCanvas) canvas).pauseMusic();
		}
	};

	/**
	 * Relies on topIcon from load for positioning. Only the first call loads the timer sprites,
	 * and later calls just restart the countdown. Example: the frame x is getWidth() -
	 * topIcon.width - timerFrame.width + 12.
	 */
	public final void startTimer(long duration) {
		timerStarted = true;
		timer = Stopwatch.countdown(duration);
		timerDuration = duration;
		if (timerBar == null) {
			timerFrame = Sprite.load("050.png");
			timerFrame.setPosition(getWidth() - topIcon.width - timerFrame.width
					+ timerSpacing, 0);
			timerBar = Sprite.load("042.png");
			timerBar.setPosition(timerFrame.x + timerBarOffset[0],
					timerFrame.y + timerBarOffset[1]);
		}
	};

	/**
	 * Reached only from state 2 or 6. Picks the win text and icon frame when the outcome is 1 and
	 * the lose ones otherwise, then moves to state 8.
	 */
	private void endRound() throws IllegalStateException {
		if (state != 2 && state != 6) {
			throw new IllegalStateException();
		}
		if (timer != null) {
			timer.resume();
		}

		String s;
		int k;
		if (getOutcome() == 1) {
			s = winText;
			k = MainCanvas.winFrame;
			centerIcon.setFrame(0);
		} else {
			s = loseText;
			k = MainCanvas.loseFrame;
			centerIcon.setFrame(1);
		}
		((MainCanvas) canvas).setBarTexts(null, null);
		iTitleLabel.setFrame(k);
		MainCanvas.getRenderer().setLabel(iTitleLabel, MainCanvas.replaceLineBreaks(s));
		setState(8);
	};

	/**
	 * highestLives tracks the largest value seen, capped at 9. The counter sprites load on the
	 * first call, so the lives counter stays hidden until this is called.
	 */
	public final void setLives(int value) {
		if (highestLives < value) {
			highestLives = Math.min(9, value);
		}
		lives = value;
		if (counterIcon == null) {
			counterIcon = Sprite.load("052.png");
			counterIcon.setPosition(counterPosition[0], counterPosition[1]);
			counterBackground = Sprite.load("051.png");
			counterBackground.setPosition(0, 0);
		}
	};

	public final void addScore(int delta) {
		// A change that would push the score below zero is dropped: score 5 with delta -10 stays
		// 5.
		if (score + delta >= 0) {
			setScore(score + delta);
		}
	};

	public final void setScore(int value) {
		score = value;
		// The score is stored uncapped, but its text is clamped, so 123456 shows as "99999".
		scoreText = String.valueOf(Math.min(maxScore, value));
	};

	public final void update() {
		// State 16 freezes the update entirely.
		if (state != 16) {
			if (state == 7 || state == 4 || state == 13) {
				advanceTurn();
			} else {
				if (state == 12) {
					// Any elapsed time counts, so state 12 goes back to 2 on the next update.
					// onStateChanged runs only when the outcome is not -1.
					if (System.currentTimeMillis() - stateTime > 0L) {
						if (getOutcome() == -1) {
							setState(2);
						} else {
							setState(2);
							onStateChanged();
						}
					}
					advanceTurn();
				} else {
					if (state == 5 || state == 14) {
						if (System.currentTimeMillis() - stateTime > 1000L) {
							setState(2);
						}
						advanceTurn();
					} else {
						if (state == 2) {
							checkResult();
						} else {
							if (state == 8) {
								// Same as now - stateTime > 3000, so the result stays on screen
								// for just over 3 s before state 9.
								if (stateTime - System.currentTimeMillis() + 3000L < 0L) {
									setState(9);
								}
							} else {
								if (state == 17) {
									advanceTurn();
									setState(2);
								}
							}
						}
					}
				}
			}
		}
	};

	public abstract void advanceTurn();

	private void checkResult() {
		if (state == 2) {
			int i;
			// Outcome 0 keeps play going; -2 loses a life via state 12; 1 goes through state 6,
			// which itself calls endRound; -1 ends the round directly.
			if ((i = getOutcome()) == 0) {
				advanceTurn();
			} else {
				if (i == -2) {
					setState(12);
				} else {
					if (i == 1) {
						setState(6);
					} else {
						if (i == -1) {
							endRound();
						}
					}
				}
			}
		}
	};

	public final void setState(int value) {
		state = value;
		if (state == 2) {
			if (timerStarted) {
				timer.pause();
			}
		} else {
			if (state == 6) {
				// endRound sets state 8, so state 6 passes straight through to 8.
				endRound();
				((MainCanvas) canvas).pauseMusic();
			} else {
				if (state == 7) {
					// State 7 counts a round and immediately re-enters setState as state 3.
					roundCount++;
					setState(3);
					((MainCanvas) canvas).pauseMusic();
				} else {
					if (state == 3 || state == 4 || state == 13 || state == 5 || state == 14 || state == 8) {
						// Of the timed states, only state 5 starts the music.
						if (value == 5) {
							((MainCanvas) canvas).playMusic();
						}
						stateTime = System.currentTimeMillis();
					} else {
						if (state == 12) {
							if (timer != null) {
								timer.resume();
							}
							// The life is taken here, so every entry into state 12 costs exactly
							// one life.
							setLives(lives - 1);
							stateTime = System.currentTimeMillis();
						} else {
							if (state == 0 || state == 11 || state == 1 || state == 8 || state == 9) {
								((MainCanvas) canvas).setBarTexts(null, null);
								// enterPause acts only on states outside 0, 1, 9, 15 and 8, so of
								// this group only state 11 ends up in state 16.
								enterPause();
								((MainCanvas) canvas).pauseMusic();
							}
						}
					}
				}
			}
		}
	};

	public final void paint(Graphics g) {
		paintGame(g);
		// Text states draw only the renderer frame over the scene and no HUD.
		if (state == 0 || state == 1 || state == 11 || state == 9 || state == 15) {
			MainCanvas.getRenderer().drawFrame(g, MainCanvas.colors[1]);
			textFrameShown = true;
		} else {
			textFrameShown = false;
			if (timerVisible) {
				paintTimer(g);
			}
			paintLabel(g);
			paintCounter(g);
			if (state == 16) {
				MainCanvas.getRenderer().drawFrame(g, MainCanvas.colors[1]);
			} else {
				if (state == 4 || state == 13) {
					promptSprite.setFrame(0);
					promptSprite.draw(g);
				} else {
					if (state == 5) {
						promptSprite.setFrame(1);
						promptSprite.draw(g);
					} else {
						if (state == 8) {
							centerIcon.setPosition((getWidth() - centerIcon.width) / 2,
									(getHeight() - centerIcon.height) / 2);
							centerIcon.draw(g);
						}
					}
				}
			}
		}
	};

	public abstract void paintGame(Graphics g);

	private void paintCounter(Graphics g) {
		if (counterIcon != null) {
			counterBackground.draw(g);
			counterIcon.draw(g);
			MainCanvas.getRenderer().drawText(
					g,
					"x" + lives,
					new int[] {
							counterPosition[0] + counterIcon.width - counterTextOffset[0],
							counterPosition[1] + counterIcon.height
									- MainCanvas.getRenderer().getCharSize()[1]
									- counterTextOffset[1] });
		}
	};

	public final void paintTimer(Graphics g) {
		if (timerStarted && timerBar != null) {
			// Percentage of the duration, for example 50 when getElapsedMillis returns half of it.
			int i = (int) ((timer.getElapsedMillis() * 100L) / timerDuration);
			timerFrame.draw(g);
			// The clip starts 97*(100-i)/100 px into the bar: 97 px at i=0, 48 px at i=50 and 0 at
			// i=100, which shows the whole bar.
			int dx = timerBar.x + (97 * (100 - i)) / 100;
			g.setClip(dx, timerBar.y, timerBar.width, timerBar.height);
			timerBar.draw(g);
			// Restores the full-screen clip so that later drawing is not cut off.
			g.setClip(0, 0, getWidth(), getHeight());
		}
	};

	private void paintLabel(Graphics g) {
		if (topIcon != null) {
			topIcon.draw(g);
			int[] i;
			i = MainCanvas.getRenderer().getCharSize();
			// Centres the score inside topIcon, leaving 17 px at each side and 12 px at the top.
			// Example: width 100, char width 6 and "123" give x0 = x + 17 + (100 - 34 - 18) / 2 =
			// x + 41.
			int x0 = topIcon.x + 17 + (topIcon.width - 34 - i[0] * scoreText.length()) / 2;
			int y0 = topIcon.y + 12 + (topIcon.height - 12 - i[1]) / 2;
			MainCanvas.getRenderer().drawText(g, scoreText,
					new int[] { x0, y0 });
			menuIcon.draw(g);
		}
	};

	public void handleKey(int keyCode, long time) {
		// In text states, up and down scroll the label and fire moves on with navigate(state). In
		// prompt states 4 and 13, any key moves on to 5 or 14.
		if (state == 0 || state == 9 || state == 11 || state == 1) {
			switch (keyCode) {
			case -1:
				MainCanvas.getRenderer().scroll(-1);
				break;
			case -2:
				MainCanvas.getRenderer().scroll(1);
				break;
			case -5:
				if (!fireLocked) {
					navigate(state);
				}
			}
		} else {
			if (state == 4) {
				setState(5);
			} else {
				if (state == 13) {
					setState(14);
				}
			}
		}
	};

	private void navigate(int targetState) {
		// Walks -1 to 0 to 1 and skips any step whose text is empty, so with no intro text the
		// first play state is entered straight from load.
		if (targetState == -1) {
			if (introText.length() > 0) {
				state = 0;
				iTitleLabel.setFrame(MainCanvas.introFrame);
				MainCanvas.getRenderer().setLabel(iTitleLabel,
						MainCanvas.replaceLineBreaks(introText));
			} else {
				navigate(0);
			}
		} else {
			if (targetState == 0) {
				if (secondIntroText.length() > 0) {
					state = 1;
					iTitleLabel.setFrame(MainCanvas.secondIntroFrame);
					MainCanvas.getRenderer().setLabel(iTitleLabel,
							MainCanvas.replaceLineBreaks(introText));
				} else {
					navigate(1);
				}
			} else {
				if (targetState == 1) {
					((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3,
							null);
					setState(startMode == 1 ? 4 : 3);
				} else {
					if (targetState == 11) {
						((MainCanvas) canvas).setBarTexts(
								null, null);
						setState(2);
						((MainCanvas) canvas).playMusic();
					} else {
						if (targetState == 9) {
							showMenu();
						}
					}
				}
			}
		}
	};

	public final void handleCommand(int command, String label) {
		// -6 with imagePath3 pauses and shows the paused text; -6 with imagePath1 leaves via
		// showMenu. -7 with imagePath5 resumes by setting state 2 directly, so setState's timer
		// pause is skipped and onShow runs pauseSync instead.
		if (command == -6) {
			if (MainCanvas.imagePath3.equals(label)) {
				enterPause();
				iTitleLabel.setFrame(MainCanvas.pausedFrame);
				MainCanvas.getRenderer().setLabel(iTitleLabel,
						MainCanvas.replaceLineBreaks(MainCanvas.pgString));
				((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath1,
						MainCanvas.imagePath5);
			} else {
				if (MainCanvas.imagePath1.equals(label)) {
					showMenu();
				}
			}
		} else {
			if (command == -7) {
				if (MainCanvas.imagePath5.equals(label)) {
					state = 2;
					onShow();
					((MainCanvas) canvas).playMusic();
					((MainCanvas) canvas).setBarTexts(MainCanvas.imagePath3,
							null);
				} else {
					if (MainCanvas.imagePath4.equals(label)) {
					}
				}
			}
		}
	};

	public abstract int getOutcome();

	public final void showMenu() {
		if (returnsToMainMenu) {
			MainCanvas.difficultyPending = false;
			((MainCanvas) canvas).runFlowItem(FlowItem.byName("Main Menu"), this);
		} else {
			if (MainCanvas.backFromMap) {
				((MainCanvas) canvas).returnFromMap(this);
			} else {
				if (state == 16) {
					((MainCanvas) canvas).currentGameFlowIndex = (stageNumber == 1 ? 0
							: (stageNumber - 1) * 3);
					((MainCanvas) canvas).advanceFlow(this);
				} else {
					if (getOutcome() == 1) {
						((MainCanvas) canvas).setGameScore(score);
						((MainCanvas) canvas).saveSettings();
					} else {
						if (getOutcome() == -1) {
							((MainCanvas) canvas).currentGameFlowIndex = (stageNumber == 1 ? 0
									: (stageNumber - 1) * 3);
						} else {
							((MainCanvas) canvas).currentGameFlowIndex = (stageNumber == 1 ? 0
									: (stageNumber - 1) * 3);
						}
					}
					((MainCanvas) canvas).advanceFlow(this);
				}
			}
		}
	};

	public void onStateChanged() {
	};

	public int getResult() {
		return result;
	}

	/**
	 * Stores the value, then calls MainCanvas.sleepBriefly.
	 */
	public final void setResult(int value) {
		result = value;
		MainCanvas.sleepBriefly();
	};

	public final void vibrate(int millis) {
		if (MainCanvas.vibrationEnabled) {
			// effects is null after unload.
			effects.playEffect(millis);
		}
	};
}
