/*
 * Keeps a group of Customer objects at one of five fixed spots, with a wait timer and a state
 * byte, and draws a rising number next to them. The stream constructor reads fields in the same
 * order that save writes them. update counts waiting time, deducts score once the wait limit
 * passes, and pays out for each customer's food after the meal time. setValue lays out the digits
 * that paint then animates.
 */
package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class ScoreCounter {
	/**
	 * Spot coordinates selected by index, which must be 0 to 4 before getX, getY or drawAll is
	 * used; its default of -1 is out of range.
	 */
	static int[][] positions = {{183, 65}, {40, 65}, {40, 179}, {183, 179}, {328, 179}};
	int timer;
	byte spacing;
	private byte state;
	byte index = -1;
	boolean active;
	Vector items = new Vector();
	public byte[] digitValues = new byte[4];
	public int[] digitOffsetsY = new int[4];
	public static Sprite sprite;
	int value;
	boolean positive;
	int startIndex;
	int endIndex;
	int digitCount;

	ScoreCounter() {
	}

	ScoreCounter(DataInputStream stream) {
		try {
			this.timer = stream.readInt();
			this.spacing = stream.readByte();
			this.state = stream.readByte();
			this.index = stream.readByte();
			this.active = stream.readBoolean();
			// The count is one signed byte, so only up to 127 customers round-trip.
			byte count = stream.readByte();

			for(int i = 0; i < count; ++i) {
				this.items.addElement(new Customer(stream));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void reset() {
		this.timer = 0;
		this.spacing = 0;
		this.state = 0;
		this.index = -1;
		this.active = false;
		this.items.removeAllElements();
	}

	void save(DataOutputStream stream) {
		try {
			stream.writeInt(this.timer);
			stream.writeByte(this.spacing);
			stream.writeByte(this.state);
			stream.writeByte(this.index);
			stream.writeBoolean(this.active);
			stream.writeByte(this.items.size());

			for(int i = 0; i < this.items.size(); ++i) {
				((Customer)this.items.elementAt(i)).save(stream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void updateIndices() {
		// Call after items change so that each seatIndex matches its place in the vector.
		for(int i = 0; i < this.items.size(); ++i) {
			((Customer)this.items.elementAt(i)).seatIndex = (byte)i;
		}

	}

	void drawAll(Graphics g, int dx, int dy) {
		for(int i = 0; i < this.items.size(); ++i) {
			((Customer)this.items.elementAt(i)).paintAtTable(g, this, dx, dy);
		}

		this.paint(g, this.getX() + dx + 20, this.getY() + dy - 10);
	}

	public void start(int step) {
		// Example: step 5 with 3 customers gives spacing 15; the product is cast to byte.
		this.spacing = (byte)(step * this.items.size());
		this.active = true;
		this.timer = 0;

		for(int i = 0; i < this.items.size(); ++i) {
			Customer customer = (Customer)this.items.elementAt(i);
			customer.chooseFood();
			customer.state = 3;
		}

	}

	/**
	 * While waiting, the table has already failed if timer exceeds maxWait and state is not 1;
	 * that costs 10 score on every call from then on. In the last tenth of maxWait all customers
	 * switch to state 4. Once active, after mealTicks ticks each customer adds money and score for
	 * its food.
	 */
	public void update(GameLevel level) {
		if (!this.active) {
			if (this.timer + GameTables.maxWait / 10 > GameTables.maxWait && this.state != 1) {
				for(int i = 0; i < this.items.size(); ++i) {
					((Customer)this.items.elementAt(i)).state = 4;
				}
			}

			if (this.timer > GameTables.maxWait && this.state != 1) {
				this.state = 2;
				level.addScore(-10);
			} else {
				++this.timer;
			}
		} else if (this.timer > GameTables.mealTicks) {
			// Neither active nor timer changes here, so the payment repeats on each later call.
			this.state = 4;

			for(int i = 0; i < this.items.size(); ++i) {
				Customer customer = (Customer)this.items.elementAt(i);
				level.addMoney(GameTables.getFoodPrice(customer.foodType));
				level.addScore(GameTables.getFoodScore(customer.foodType));
			}
		} else {
			++this.timer;
		}

	}

	int getPhase() {
		// Spots 0 and 1 give phase 0, and spots 2 to 4 give phase 1.
		return this.index < 2 ? 0 : 1;
	}

	void setState(byte newState) {
		this.state = newState;
		int i;
		// Table state 0 sets customers to 1, state 1 sets them to 2, and state 3 sets them to 3;
		// other values leave the customers as they are.
		if (newState == 0) {
			for(i = 0; i < this.items.size(); ++i) {
				((Customer)this.items.elementAt(i)).state = 1;
			}
		} else if (newState == 1) {
			for(i = 0; i < this.items.size(); ++i) {
				((Customer)this.items.elementAt(i)).state = 2;
			}
		} else if (newState == 3) {
			for(i = 0; i < this.items.size(); ++i) {
				((Customer)this.items.elementAt(i)).state = 3;
			}
		}

	}

	/**
	 * Splits number into right-aligned digits in four slots, so it must be at most 9999. Example
	 * 305: digitCount is 3, slots 1 to 3 hold 3, 0 and 5, and their offsets are -3h/2, -h and -h/2
	 * for digit height h, so higher digits start higher. A negative number stores no digits.
	 */
	public void setValue(int number, Sprite digits) {
		sprite = digits;
		if (number < 0) {
			this.positive = false;
		} else {
			this.positive = true;
		}

		this.value = number;
		this.digitCount = 0;
		int digit;
		if (number == 0) {
			++this.digitCount;
			this.digitValues[3] = 0;
			this.digitOffsetsY[3] = -this.digitCount * digits.getHeight() / 2;
		}

		while(number > 0) {
			++this.digitCount;
			digit = number % 10;
			this.digitValues[4 - this.digitCount] = (byte)digit;
			this.digitOffsetsY[4 - this.digitCount] = -this.digitCount * digits.getHeight() / 2;
			number = (number - digit) / 10;
		}

		this.startIndex = 4 - this.digitCount;
		this.endIndex = 4 - this.digitCount;
	}

	public void paint(Graphics g, int x, int y) {
		// Once every digit has come back down, the number is cleared on a frame count divisible by
		// 50, which hides it.
		if (this.endIndex == 4 && GameView2.frameCount % 50 == 0) {
			this.value = 0;
		}

		if (this.value > 0) {
			int i;
			for(i = 3; i >= 4 - this.digitCount; --i) {
				int digitX = x + i * sprite.getWidth();
				// The sign frame (10 for positive, 11 for negative) is drawn once, one slot left
				// of the leftmost digit, at the last slot's offset.
				if (i == 3) {
					if (this.positive) {
						sprite.setFrame(10);
					} else {
						sprite.setFrame(11);
					}

					sprite.setPosition(digitX - sprite.getWidth() * this.digitCount, y + this.digitOffsetsY[i]);
					sprite.paint(g);
				}

				ScreenPainter.drawDigits(g, sprite, this.digitValues[i], digitX, y + this.digitOffsetsY[i]);
			}

			// Each slot still rising moves up 2 pixels a frame until it is three digit heights up;
			// startIndex then moves past it.
			for(i = this.startIndex; i < this.digitOffsetsY.length; ++i) {
				if (this.digitOffsetsY[i] <= -sprite.getHeight() * 3) {
					this.startIndex = i + 1;
				} else {
					this.digitOffsetsY[i] -= 2;
				}
			}

			// Slots that have already risen come back down 2 pixels a frame until they reach 0,
			// and endIndex advances past each one.
			for(i = this.endIndex; i < this.digitOffsetsY.length; ++i) {
				if (i < this.startIndex) {
					if (this.digitOffsetsY[i] >= 0) {
						this.endIndex = i + 1;
					} else {
						this.digitOffsetsY[i] += 2;
					}
				}
			}
		}

	}

	public int getX() {
		return positions[this.index][0];
	}

	public int getY() {
		return positions[this.index][1];
	}

	int getState() {
		return this.state;
	}
}
