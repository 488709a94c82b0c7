package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.anim.Animation;

public class GameLevel {
	Animation monkeyMap;
	Stack waitList = new Stack();
	private int totalScore = 0;
	private int totalMoney = 20000;
	int shopLevel = 1;
	Animation welcomeAmin;
	Animation welcomeAmin2;
	public Vector pets = new Vector();
	public ScoreCounter[] tables;
	public Vector servingCustomer = new Vector();
	public Vector waitingPlayerCustomer = new Vector();
	Vector playerCustomer = new Vector();

	int x;
	int timer;
	int[] trainProgress;
	int[] outfitProgress;
	boolean[] unlockedFlags;
	boolean flag;
	boolean flag2;
	int count;
	byte tip = 0;
	byte doorFrame = 3;
	public static int MAX_HAPPINESS = 65;
	public static int SCREEN_CENTER_X = 133;

	public GameLevel() {
		loadNecessaryData();
		for (int i = 0; i < 5; i++) {
			waitingPlayerCustomer.addElement(new Customer());
		}
		for (int i = 0; i < 30; i++) {
			waitList.push(new Customer());
		}
		tables = new ScoreCounter[5];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = new ScoreCounter();
		}
	}

	/**
	 * Restores a level from saveState bytes, so fields must be read in exactly the order saveState
	 * writes them. If a read fails, the remaining fields keep their defaults, tables not yet read
	 * are left empty, and the exception is only printed.
	 */
	public GameLevel(byte[] data) {
		loadNecessaryData();
		for (int i = 0; i < 5; i++) {
			waitingPlayerCustomer.addElement(new Customer());
		}
		ByteArrayInputStream byteinput = new ByteArrayInputStream(data);
		DataInputStream inputStream = new DataInputStream(byteinput);
		try {
			totalScore = inputStream.readInt();

			totalMoney = inputStream.readInt();
			shopLevel = inputStream.readInt();
			// Only the wait-list size is stored. Fresh Customers are created here, so their looks
			// are rolled again.
			int length = inputStream.readShort();
			for (int i = 0; i < length; i++) {
				waitList.push(new Customer());
			}
			// tables comes from loadNecessaryData with length 5, so exactly five tables are read.
			for (int i = 0; i < tables.length; i++) {
				tables[i] = new ScoreCounter(inputStream);
			}
			short length2 = inputStream.readShort();
			for (int j = 0; j < length2; j++) {
				servingCustomer.addElement(new Customer(inputStream));
			}

			byte petLength = inputStream.readByte();
			for (int j = 0; j < petLength; j++) {
				pets.addElement(new Pet(inputStream, this));
			}
			x = inputStream.readInt();
			timer = inputStream.readInt();

			for (int j = 0; j < trainProgress.length; j++) {
				trainProgress[j] = inputStream.readInt();
			}
			for (int j = 0; j < outfitProgress.length; j++) {
				outfitProgress[j] = inputStream.readInt();
			}
			for (int j = 0; j < unlockedFlags.length; j++) {
				unlockedFlags[j] = inputStream.readBoolean();
			}
		} catch (Exception e) {
			e.printStackTrace();
			for (int i = 0; i < tables.length; i++) {
				if (tables[i] == null) {
					tables[i] = new ScoreCounter();
				}
			}
		}

	}

	/**
	 * Both constructors call this. It recreates tables as five empty slots, so every constructor
	 * must fill each slot afterwards.
	 */
	void loadNecessaryData() {
		monkeyMap = Animation.load("map");
		welcomeAmin = Animation.load("welcomegirl");
		welcomeAmin.setOrigin(310, 43);
		welcomeAmin.setFrameOrder(new int[] { 0, 1, 2, 3, 4, 3, 2, 1 });
		welcomeAmin2 = Animation.load("welcomegirl2");
		welcomeAmin2.setOrigin(439, 54);
		trainProgress = new int[10];
		outfitProgress = new int[10];
		// Only the first outfit is developed from the start. The other nine stay 0 until they are loaded.
		outfitProgress[0] = 100;
		unlockedFlags = new boolean[14];
		tables = new ScoreCounter[5];
	}

	/**
	 * Layout: score, money and shopLevel as ints; wait-list size as a short; five tables; serving
	 * count as a short, then those customers; pet count as a byte, then those pets; x and timer;
	 * 10 training progresses; 10 outfit progresses; 14 booleans. Returns null if writing fails.
	 */
	public byte[] saveState() {
		ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteoutput);
		try {
			outputStream.writeInt(totalScore);
			outputStream.writeInt(totalMoney);
			outputStream.writeInt(shopLevel);
			outputStream.writeShort(waitList.size());
			for (int i = 0; i < this.tables.length; i++) {
				this.tables[i].save(outputStream);
			}
			outputStream.writeShort(servingCustomer.size());
			for (int j = 0; j < servingCustomer.size(); j++) {
				((Customer) servingCustomer.elementAt(j)).save(outputStream);
			}
			// The pet count is written as one byte. A count above 127 reads back negative, and
			// then no pets load.
			outputStream.writeByte(pets.size());
			for (int j = 0; j < pets.size(); j++) {
				((Pet) pets.elementAt(j)).save(outputStream);
			}
			outputStream.writeInt(x);
			outputStream.writeInt(timer);
			for (int j = 0; j < trainProgress.length; j++)
				outputStream.writeInt(this.trainProgress[j]);
			for (int j = 0; j < outfitProgress.length; j++)
				outputStream.writeInt(this.outfitProgress[j]);
			for (int j = 0; j < unlockedFlags.length; j++)
				outputStream.writeBoolean(this.unlockedFlags[j]);
			return byteoutput.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Picks one of five slot positions. Slots 0 and 1 give mood 0, and those guests are painted
	 * before mood 1 guests.
	 */
	public void addGuest(Pet guest) {
		int i = Utils.randomInt(5);
		short[] position = Pet.slotPositions[i];
		if (i < 2) {
			guest.mood = 0;
		} else {
			guest.mood = 1;
		}

		guest.moveTo(position[0], position[1]);
		pets.addElement(guest);
	}

	/**
	 * Each call moves at most one customer from waitList into the queue. A new group leaves the
	 * queue only when a table is free and no group is still entering.
	 */
	public void serveCustomers() {
		if (this.waitList.size() > 0) {
			this.servingCustomer.addElement(this.waitList.pop());
		}
		if ((countFreeTables() > 0) && (playerCustomer.size() == 0)) {
			// Group size is 1 up to the smaller of the queue length and 4. For example, a queue of
			// 2 gives a group of 1 or 2.
			int k = Math.min(this.servingCustomer.size(), 4);
			int num = Utils.randomInt(k) + 1;
			if (this.servingCustomer.size() >= num) {
				// Setting tip to 1 starts the door-opening sequence in paint, with doorFrame 4 as
				// its first frame.
				this.tip = 1;
				this.doorFrame = 4;
				flag = true;
				flag2 = true;
				// Bonus money comes from one randomly chosen finished training and is paid per
				// customer in the group. Training 2 adds 50, 5 adds 150, 9 adds 200, and -1
				// adds nothing.
				int w = findBonusTraining();

				for (int i = 0; i < num; i++) {
					Customer firstElement = (Customer) servingCustomer.firstElement();
					switch (w) {
					case 2:
						firstElement.setNumber(1, GameView2.moneyIcon);
						this.totalMoney += 50;
						break;
					case 5:
						firstElement.setNumber(2, GameView2.moneyIcon);
						this.totalMoney += 150;
						break;
					case 9:
						firstElement.setNumber(3, GameView2.moneyIcon);
						this.totalMoney += 200;
						break;
					default:
						break;
					}
					this.servingCustomer.removeElementAt(0);
					firstElement.state = 0;
					playerCustomer.addElement(firstElement);
				}
			}
		}

	}

	// Returns a finished bonus training (2, 5 or 9) starting from a random index, or -1.
	int findBonusTraining() {
		int value = Utils.randomInt(this.trainProgress.length);
		int w = -1;
		for (int i = 0; i < this.trainProgress.length; i++) {
			int j = (value + i) % this.trainProgress.length;
			// Only trainings 2, 5 and 9 with progress of at least 100 qualify. The scan wraps from the
			// random start; for example, a start of 7 checks 7, 8, 9, 0 and so on.
			if (trainProgress[j] >= 100 && (j == 2 || j == 5 || j == 9)) {
				w = j;
				break;
			}
		}
		return w;
	}

	void update() {
		int result = 0;
		if (GameView2.checkTamper0())
			return;
		// The timer grows faster at higher score levels. Once it passes arrivalInterval, one serve step
		// runs and the timer restarts at 0.
		timer += GameTables.levelFromScore(this.totalScore);
		if (timer > GameTables.arrivalInterval) {
			serveCustomers();

			timer = 0;
		}
		// tip 2 means the door is open. Seating waits until every entering customer has state 1.
		// Returning early also skips the table and pet updates for this tick.
		if (playerCustomer.size() > 0 && this.tip == 2) {
			for (int i = 0; i < playerCustomer.size(); i++) {
				Customer customer = (Customer) playerCustomer.elementAt(i);
				if (customer.state != 1)
					return;
			}
			// This can return null when no table is free. serveCustomers only starts a group when
			// a table was free at that time.
			ScoreCounter table = findFreeTable();
			for (int i = 0; i < playerCustomer.size(); i++) {
				table.items.addElement(playerCustomer.elementAt(i));
			}
			table.updateIndices();
			playerCustomer.removeAllElements();

			this.doorFrame = 5;
			this.tip = 3;
			// Clears every pet's pending target, and resets seatIndex for the customers at those
			// tables.
			for (int i = 0; i < pets.size(); i++) {
				Pet guest = (Pet) pets.elementAt(i);
				ScoreCounter desk = guest.pendingTarget;
				if (desk != null) {
					for (int j = 0; j < desk.items.size(); j++) {
						Customer current = (Customer) desk.items.elementAt(j);
						current.seatIndex = -1;
					}
					guest.pendingTarget = null;
				}
			}

		}
		// Tables in state 2 or 4 are finished. Their customers are reset and pushed back onto
		// waitList for reuse, and then the table is freed.
		for (int i = tables.length - 1; i >= 0; i--) {
			if (this.tables[i].index >= 0) {
				this.tables[i].update(this);
				if (this.tables[i].getState() == 2 || this.tables[i].getState() == 4) {
					for (int j = 0; j < this.tables[i].items.size(); j++) {
						Customer item = (Customer) this.tables[i].items.elementAt(j);
						item.reset();
						this.waitList.push(item);
					}

					this.tables[i].reset();

				}
			}
		}
		for (int i = 0; i < pets.size(); i++) {
			((Pet) pets.elementAt(i)).think(this);
		}
	}

	/**
	 * Draw order sets the layering: map base, walkers, queue, map layer 1, door, greeters, phase 0
	 * tables, pets, cover frame 2, then phase 1 tables.
	 */
	void paint(Graphics g, int left, int top) {
		try {
			monkeyMap.setFrame(0);// 画一层地图
			monkeyMap.drawAt(g, left, top);
			// waitingPlayerCustomer
			for (int i = 0; i < waitingPlayerCustomer.size(); i++) {
				((Customer) waitingPlayerCustomer.elementAt(i)).paintWalking(g, this, left, top);
			}
			// 画等候区
			for (int i = 0; i < servingCustomer.size(); i++) {
				Customer player = (Customer) servingCustomer.elementAt(i);
				int sittingCount = 0;
				if (playerCustomer.size() > 0) {
					for (int s = 0; s < playerCustomer.size(); s++) {
						Customer customer = (Customer) playerCustomer.elementAt(s);
						if (customer.state == 0) {
							sittingCount++;
						}
					}
				}
				// Queue places shift back by the number of customers still at the door (state 0),
				// so the queue does not overlap them.
				player.paintQueue(g, i + sittingCount, left + this.x, top + x % 3 - 1);
			}

			monkeyMap.setFrame(1);
			monkeyMap.drawAt(g, left, top);
			if (tip == 1) {
				monkeyMap.setFrame(doorFrame);
				// count rises once per paint, so the door frame changes every 20 paints. Opening
				// goes from frame 4 to 5 and then sets tip to 2. Closing goes from 5 down to 3 and
				// then sets tip to 0.
				if (count % 20 == 0) {
					doorFrame++;

					if (doorFrame >= 6) {
						doorFrame = 5;
						tip = 2;

					}
				}
			} else if (tip == 3) {
				monkeyMap.setFrame(doorFrame);
				if (count % 20 == 0) {
					doorFrame--;
					if (doorFrame == 3) {
						tip = 0;
					}
				}
			} else {
				monkeyMap.setFrame(doorFrame);
			}
			monkeyMap.drawAt(g, left, top);
			if (tip == 2) {

				// x counts up to the width of the group. After that, on a paint where count is a
				// multiple of 100, the waiting customers switch to state 1 and x resets.
				if (x >= Customer.headAnims[0].getWidth() * playerCustomer.size() && count % 100 == 0) {

					for (int i = 0; i < playerCustomer.size(); i++) {
						Customer cus = (Customer) playerCustomer.elementAt(i);
						if (cus.state == 0) {
							cus.state = 1;
							x = 0;
						}
					}
				} else if (x <= Customer.headAnims[0].getWidth() * playerCustomer.size()) {
					x++;
					for (int i = 0; i < playerCustomer.size(); i++) {
						Customer cus = (Customer) playerCustomer.elementAt(i);
						if (cus.state == 0) {
							cus.paintIdle(g, left + (i - playerCustomer.size() / 2) * 10, top);
						}
					}
				}
			}
			if (flag && count % 5 == 0) {
				welcomeAmin.nextFrame();
				if (welcomeAmin.currentFrame == 0) {
					flag = false;
				}
			}
			if (flag2 && count % 5 == 0) {
				welcomeAmin2.nextFrame();
				if (welcomeAmin2.currentFrame == 0) {
					flag2 = false;
				}
			}
			count++;
			welcomeAmin.drawAt(g, left, top);
			welcomeAmin2.drawAt(g, left, top);
			// 画桌子
			for (int i = 0; i < tables.length; i++) {
				if (this.tables[i].index >= 0) {
					if (this.tables[i].getPhase() == 0) {
						this.tables[i].drawAll(g, left, top);
					}
				}
			}
			// 画猴子NPC
			for (int i = 0; i < pets.size(); i++) {
				Pet guest = (Pet) pets.elementAt(i);
				if (guest.mood == 0) {
					guest.render(g, left, top);
				}
			}
			for (int i = 0; i < pets.size(); i++) {
				Pet guest = (Pet) pets.elementAt(i);
				if (guest.mood == 1) {
					guest.render(g, left, top);
				}
			}
			// 遮蔽猴子
			monkeyMap.setFrame(2);
			monkeyMap.drawAt(g, left, top);
			// 画顾客
			for (int i = 0; i < tables.length; i++) {
				if (this.tables[i].index >= 0) {
					if (this.tables[i].getPhase() == 1) {
						this.tables[i].drawAll(g, left, top);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	int getScore() {
		return this.totalScore;
	}

	/**
	 * Score is clamped to 0..99999. Money below is clamped to 0..9999999.
	 */
	void addScore(int i) {
		totalScore += i;
		if (totalScore < 0)
			totalScore = 0;
		else if (totalScore >= 99999)
			totalScore = 99999;
	}

	void addMoney(int i) {
		int result = 0;
		if (GameView2.checkTamper1())
			return;
		totalMoney += i;
		if (totalMoney < 0)
			totalMoney = 0;
		else if (totalMoney >= 9999999)
			totalMoney = 9999999;
	}

	int getMoney() {
		return this.totalMoney;
	}

	/**
	 * Starts at a random slot and wraps around. It claims the first free table by setting its id
	 * to its index, and returns null if all tables are taken.
	 */
	ScoreCounter findFreeTable() {
		int j = Utils.randomInt(5);
		for (int i = 0; i < tables.length; i++) {
			int value = (i + j) % tables.length;
			if (this.tables[value].index == -1) {
				this.tables[value].index = (byte) value;
				return this.tables[value];
			}
		}
		return null;
	}

	int countFreeTables() {
		int count = 0;
		for (int i = 0; i < tables.length; i++) {
			if (this.tables[i].index == -1) {
				count++;
			}
		}
		return count;
	}

	boolean hasGuestWithId(int id) {
		for (int i = 0; i < pets.size(); i++) {
			Pet guest = (Pet) pets.elementAt(i);

			if (guest.petType == id) {
				return true;
			}
		}
		return false;
	}

	boolean hasGuestAtTable(ScoreCounter table) {
		for (int i = 0; i < pets.size(); i++) {
			Pet guest = (Pet) pets.elementAt(i);

			if (guest.target == table) {
				return true;
			}
		}
		return false;
	}

	int getTableMaxX() {
		return this.monkeyMap.getWidth();
	}

	/**
	 * Returns 0 when checkTamper1 is true, and the map height otherwise.
	 */
	int getWaitTime() {
		int result = 0;
		if (GameView2.checkTamper1())
			return result;
		return this.monkeyMap.getHeight();
	}
}
