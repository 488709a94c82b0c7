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
	Animation map;
	Stack customerPool = new Stack();
	private int totalScore = 0;
	private int totalMoney = 20000;
	int shopLevel = 1;
	Animation welcomeAnim;
	Animation welcomeAnim2;
	public Vector pets = new Vector();
	public ScoreCounter[] tables;
	public Vector queue = new Vector();
	public Vector walkers = new Vector();
	Vector enteringGroup = new Vector();

	int entryStep;
	int timer;
	int[] trainProgress;
	int[] outfitProgress;
	boolean[] unlockedFlags;
	boolean welcomeActive;
	boolean welcome2Active;
	int paintCount;
	byte doorState = 0;
	byte doorFrame = 3;
	public static int ROW0_Y = 65;
	public static int ROW1_Y = 133;

	public GameLevel() {
		loadNecessaryData();
		for (int i = 0; i < 30; i++) {
			customerPool.push(new Customer());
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
		ByteArrayInputStream byteinput = new ByteArrayInputStream(data);
		DataInputStream inputStream = new DataInputStream(byteinput);
		try {
			totalScore = inputStream.readInt();

			totalMoney = inputStream.readInt();
			shopLevel = inputStream.readInt();
			// Only the pool size is stored. Fresh Customers are created here, so their looks
			// are rolled again.
			int length = inputStream.readShort();
			for (int i = 0; i < length; i++) {
				customerPool.push(new Customer());
			}
			// tables comes from loadNecessaryData with length 5, so exactly five tables are read.
			for (int i = 0; i < tables.length; i++) {
				tables[i] = new ScoreCounter(inputStream);
			}
			short length2 = inputStream.readShort();
			for (int j = 0; j < length2; j++) {
				queue.addElement(new Customer(inputStream));
			}

			byte petLength = inputStream.readByte();
			for (int j = 0; j < petLength; j++) {
				pets.addElement(new Pet(inputStream, this));
			}
			entryStep = inputStream.readInt();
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
	 * Both constructors call this. It adds the five walkers and recreates tables as five empty
	 * slots, so every constructor must fill each slot afterwards.
	 */
	void loadNecessaryData() {
		map = Animation.load("map");
		welcomeAnim = Animation.load("welcomegirl");
		welcomeAnim.setOrigin(310, 43);
		welcomeAnim.setFrameOrder(new int[] { 0, 1, 2, 3, 4, 3, 2, 1 });
		welcomeAnim2 = Animation.load("welcomegirl2");
		welcomeAnim2.setOrigin(439, 54);
		trainProgress = new int[10];
		outfitProgress = new int[10];
		// Only the first outfit is developed from the start. The other nine stay 0 until they are
		// loaded.
		outfitProgress[0] = 100;
		unlockedFlags = new boolean[14];
		tables = new ScoreCounter[5];
		for (int i = 0; i < 5; i++) {
			walkers.addElement(new Customer());
		}
	}

	/**
	 * Layout: score, money and shopLevel as ints; pool size as a short; five tables; queue length
	 * as a short, then those customers; pet count as a byte, then those pets; entryStep and timer;
	 * 10 training progresses; 10 outfit progresses; 14 booleans. Returns null if writing fails.
	 */
	public byte[] saveState() {
		ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteoutput);
		try {
			outputStream.writeInt(totalScore);
			outputStream.writeInt(totalMoney);
			outputStream.writeInt(shopLevel);
			outputStream.writeShort(customerPool.size());
			for (int i = 0; i < this.tables.length; i++) {
				this.tables[i].save(outputStream);
			}
			outputStream.writeShort(queue.size());
			for (int j = 0; j < queue.size(); j++) {
				((Customer) queue.elementAt(j)).save(outputStream);
			}
			// The pet count is written as one byte. A count above 127 reads back negative, and
			// then no pets load.
			outputStream.writeByte(pets.size());
			for (int j = 0; j < pets.size(); j++) {
				((Pet) pets.elementAt(j)).save(outputStream);
			}
			outputStream.writeInt(entryStep);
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
	 * Picks one of five slot positions. Slots 0 and 1 give row 0, and those pets are painted
	 * before row 1 pets.
	 */
	public void addPet(Pet pet) {
		int i = Utils.randomInt(5);
		short[] position = Pet.slotPositions[i];
		if (i < 2) {
			pet.row = 0;
		} else {
			pet.row = 1;
		}

		pet.moveTo(position[0], position[1]);
		pets.addElement(pet);
	}

	/**
	 * Each call moves at most one customer from customerPool into the queue. A new group leaves the
	 * queue only when a table is free and no group is still entering.
	 */
	public void serveCustomers() {
		if (this.customerPool.size() > 0) {
			this.queue.addElement(this.customerPool.pop());
		}
		if ((countFreeTables() > 0) && (enteringGroup.size() == 0)) {
			// Group size is 1 up to the smaller of the queue length and 4. For example, a queue of
			// 2 gives a group of 1 or 2.
			int k = Math.min(this.queue.size(), 4);
			int num = Utils.randomInt(k) + 1;
			if (this.queue.size() >= num) {
				// Setting doorState to 1 starts the door-opening sequence in paint, with doorFrame 4
				// as its first frame.
				this.doorState = 1;
				this.doorFrame = 4;
				welcomeActive = true;
				welcome2Active = true;
				// Bonus money comes from one randomly chosen finished training and is paid per
				// customer in the group. Training 2 adds 50, 5 adds 150, 9 adds 200, and -1
				// adds nothing.
				int w = findBonusTraining();

				for (int i = 0; i < num; i++) {
					Customer firstElement = (Customer) queue.firstElement();
					switch (w) {
					case 2:
						firstElement.setNumber(1, GameView2.moneyDigits);
						this.totalMoney += 50;
						break;
					case 5:
						firstElement.setNumber(2, GameView2.moneyDigits);
						this.totalMoney += 150;
						break;
					case 9:
						firstElement.setNumber(3, GameView2.moneyDigits);
						this.totalMoney += 200;
						break;
					default:
						break;
					}
					this.queue.removeElementAt(0);
					firstElement.state = 0;
					enteringGroup.addElement(firstElement);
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
			// Only trainings 2, 5 and 9 with progress of at least 100 qualify. The scan wraps from
			// the random start; for example, a start of 7 checks 7, 8, 9, 0 and so on.
			if (trainProgress[j] >= 100 && (j == 2 || j == 5 || j == 9)) {
				w = j;
				break;
			}
		}
		return w;
	}

	void update() {
		if (GameView2.checkTamper0())
			return;
		// The timer grows faster at higher score levels. Once it passes arrivalInterval, one serve
		// step runs and the timer restarts at 0.
		timer += GameTables.levelFromScore(this.totalScore);
		if (timer > GameTables.arrivalInterval) {
			serveCustomers();

			timer = 0;
		}
		// doorState 2 means the door is open. Seating waits until every entering customer has
		// state 1. Returning early also skips the table and pet updates for this tick.
		if (enteringGroup.size() > 0 && this.doorState == 2) {
			for (int i = 0; i < enteringGroup.size(); i++) {
				Customer customer = (Customer) enteringGroup.elementAt(i);
				if (customer.state != 1)
					return;
			}
			// This can return null when no table is free. serveCustomers only starts a group when
			// a table was free at that time.
			ScoreCounter table = findFreeTable();
			for (int i = 0; i < enteringGroup.size(); i++) {
				table.items.addElement(enteringGroup.elementAt(i));
			}
			table.updateIndices();
			enteringGroup.removeAllElements();

			this.doorFrame = 5;
			this.doorState = 3;
			// Clears every pet's pending target, and resets seatIndex for the customers at those
			// tables.
			for (int i = 0; i < pets.size(); i++) {
				Pet pet = (Pet) pets.elementAt(i);
				ScoreCounter desk = pet.pendingTarget;
				if (desk != null) {
					for (int j = 0; j < desk.items.size(); j++) {
						Customer current = (Customer) desk.items.elementAt(j);
						current.seatIndex = -1;
					}
					pet.pendingTarget = null;
				}
			}

		}
		// Tables in state 2 or 4 are finished. Their customers are reset and pushed back onto
		// customerPool for reuse, and then the table is freed.
		for (int i = tables.length - 1; i >= 0; i--) {
			if (this.tables[i].index >= 0) {
				this.tables[i].update(this);
				if (this.tables[i].getState() == 2 || this.tables[i].getState() == 4) {
					for (int j = 0; j < this.tables[i].items.size(); j++) {
						Customer item = (Customer) this.tables[i].items.elementAt(j);
						item.reset();
						this.customerPool.push(item);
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
			map.setFrame(0);// 画一层地图
			map.drawAt(g, left, top);
			// walkers
			for (int i = 0; i < walkers.size(); i++) {
				((Customer) walkers.elementAt(i)).paintWalking(g, this, left, top);
			}
			// 画等候区
			for (int i = 0; i < queue.size(); i++) {
				Customer player = (Customer) queue.elementAt(i);
				int sittingCount = 0;
				if (enteringGroup.size() > 0) {
					for (int s = 0; s < enteringGroup.size(); s++) {
						Customer customer = (Customer) enteringGroup.elementAt(s);
						if (customer.state == 0) {
							sittingCount++;
						}
					}
				}
				// Queue places shift back by the number of customers still at the door (state 0),
				// so the queue does not overlap them.
				player.paintQueue(g, i + sittingCount, left + this.entryStep, top + entryStep % 3 - 1);
			}

			map.setFrame(1);
			map.drawAt(g, left, top);
			if (doorState == 1) {
				map.setFrame(doorFrame);
				// paintCount rises once per paint, so the door frame changes every 20 paints.
				// Opening goes from frame 4 to 5 and then sets doorState to 2. Closing goes from 5
				// down to 3 and then sets doorState to 0.
				if (paintCount % 20 == 0) {
					doorFrame++;

					if (doorFrame >= 6) {
						doorFrame = 5;
						doorState = 2;

					}
				}
			} else if (doorState == 3) {
				map.setFrame(doorFrame);
				if (paintCount % 20 == 0) {
					doorFrame--;
					if (doorFrame == 3) {
						doorState = 0;
					}
				}
			} else {
				map.setFrame(doorFrame);
			}
			map.drawAt(g, left, top);
			if (doorState == 2) {

				// entryStep counts up to the width of the group. After that, on a paint where
				// paintCount is a multiple of 100, the waiting customers switch to state 1 and
				// entryStep resets.
				if (entryStep >= Customer.bodyAnims[0].getWidth() * enteringGroup.size() && paintCount % 100 == 0) {

					for (int i = 0; i < enteringGroup.size(); i++) {
						Customer cus = (Customer) enteringGroup.elementAt(i);
						if (cus.state == 0) {
							cus.state = 1;
							entryStep = 0;
						}
					}
				} else if (entryStep <= Customer.bodyAnims[0].getWidth() * enteringGroup.size()) {
					entryStep++;
					for (int i = 0; i < enteringGroup.size(); i++) {
						Customer cus = (Customer) enteringGroup.elementAt(i);
						if (cus.state == 0) {
							cus.paintIdle(g, left + (i - enteringGroup.size() / 2) * 10, top);
						}
					}
				}
			}
			if (welcomeActive && paintCount % 5 == 0) {
				welcomeAnim.nextFrame();
				if (welcomeAnim.currentFrame == 0) {
					welcomeActive = false;
				}
			}
			if (welcome2Active && paintCount % 5 == 0) {
				welcomeAnim2.nextFrame();
				if (welcomeAnim2.currentFrame == 0) {
					welcome2Active = false;
				}
			}
			paintCount++;
			welcomeAnim.drawAt(g, left, top);
			welcomeAnim2.drawAt(g, left, top);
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
				Pet pet = (Pet) pets.elementAt(i);
				if (pet.row == 0) {
					pet.render(g, left, top);
				}
			}
			for (int i = 0; i < pets.size(); i++) {
				Pet pet = (Pet) pets.elementAt(i);
				if (pet.row == 1) {
					pet.render(g, left, top);
				}
			}
			// 遮蔽猴子
			map.setFrame(2);
			map.drawAt(g, left, top);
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

	boolean hasPetOfType(int id) {
		for (int i = 0; i < pets.size(); i++) {
			Pet pet = (Pet) pets.elementAt(i);

			if (pet.petType == id) {
				return true;
			}
		}
		return false;
	}

	boolean hasPetAtTable(ScoreCounter table) {
		for (int i = 0; i < pets.size(); i++) {
			Pet pet = (Pet) pets.elementAt(i);

			if (pet.target == table) {
				return true;
			}
		}
		return false;
	}

	int getMapWidth() {
		return this.map.getWidth();
	}

	/**
	 * Returns 0 when checkTamper1 is true, and the map height otherwise.
	 */
	int getMapHeight() {
		int result = 0;
		if (GameView2.checkTamper1())
			return result;
		return this.map.getHeight();
	}
}
