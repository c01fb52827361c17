/*
 * Groups a rising stream of eight-digit numbers into dense stretches and reports them, along with
 * numbers filled in around them, to a DigitSink. addNumber stores each number in a circular buffer
 * with its gap from the previous number, then lets every Channel walk the new entries. Each
 * Channel keeps a sliding window of fixed numeric width, turns on when enough entries fall inside
 * it, and pushes its forward and extra cursors. advanceWindow then reports everything between the
 * shared mark and the earliest forward cursor, copies the mark into each channel's backward cursor
 * and moves tail past entries no longer needed. advanceChannels flushes the channels once the last
 * number has been added.
 */
package app.codec;

import app.text.StringUtils;
import logging.Logger;
import logging.LoggerFactory;

public final class DigitMultiScanner {
	public static final Logger log = LoggerFactory.getLogger("MultiScan");

	/**
	 * Receives each reported number as eight digit characters: buffered entries come with their
	 * stored value, and numbers synthesized between entries come with 13 or 14.
	 */
	public interface DigitSink {
		void onNumber(byte[] digits, byte value);
	}

	/**
	 * A point in number space, given as a buffer entry plus a signed numeric offset from that
	 * entry's number; position -1 means unset and sorts before every entry.
	 */
	public final class Cursor {
		/**
		 * index and remainder hold the result of the last move call; commit and extend copy them
		 * into position and count.
		 */
		public int position, count, index, remainder;
		public Cursor() {
			position = -1;
		}

		@Override
		public String toString() {
			return StringUtils.newBuilder("(").append(position).append(" ").append(count).append(")").toString();
		}

		/**
		 * Rebases the cursor after new entries arrive, so a positive offset past the old last
		 * entry moves onto a later entry when the gaps allow.
		 */
		public void commit() {
			move(position, count);
			position = index;
			count = remainder;
		}

		/**
		 * Takes the normalized (pos, count) only if it lies later than the current point, so
		 * extend never moves a cursor backward; an unset cursor always takes the target because -1
		 * compares before any position.
		 */
		public void extend(int pos, int count) {
			move(pos, count);
			if (DigitMultiScanner.this.isBefore(position, index)	|| (position == index) && (remainder > this.count)) {
				position = index;
				this.count = remainder;
			}
		}

		public boolean precedes(Cursor d) {
			return isBefore(position, d.position) || ((d.position == position) && (d.count > count));
		}

		/**
		 * Normalizes (pos, count) into index and remainder by stepping across whole gaps, where
		 * offsets[i] is the gap from entry i-1 to entry i. A forward walk subtracts each gap even
		 * when it overshoots, so remainder may end negative; e.g. pos 5, count 3 and gaps 2 then 4
		 * give index 7, remainder -3. A backward walk only steps while the whole gap fits: count
		 * -5 over a gap of 3 becomes -2, and the walk stops before a gap of 4.
		 */
		public void move(int pos, int count) {	// bounded by maxDelta, head and tail
			if (count > 0) {
				while (count > 0) {
					int i = (pos + 1) % bufferSize;
					if (i == head)
						break;	// no more elements
					int n = offsets[i];
					if (n >= maxDelta)
						break;
					count -= n;
					pos = i;
				}
			} else if (count < 0) {
				while (true) {
					if (pos == tail)
						break;
					int n = offsets[pos];
					// A gap of maxDelta or more may be a capped gap of unknown size, so neither
					// walk crosses it.
					if ((n >= maxDelta) || (count > -n))
						break;
					count += n;
					--pos;
					if (pos < 0)
						pos += bufferSize;
				}
			}
			index = pos;
			remainder = count;
		}

		/**
		 * Two unset cursors are equal whatever their counts; otherwise position and offset must
		 * both match with no normalization, so one number written against two different entries
		 * compares unequal.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof Cursor))
				return false;
			Cursor that = (Cursor)o;
			if (position == -1 && that.position == -1)
				return true;
			return (position == that.position) && (count == that.count);
		}
	}

	/**
	 * runs holds the entries inside the channel's window, and on tells whether the window has
	 * reached the required entry count. marker is set to 1 when the channel turns off, grows on
	 * each later advance, and stays -1 until the first turn-off. hitCount copies the window's
	 * entry count after each advance.
	 */
	public final class Segment {
		public RunBuffer runs;
		public int marker;
		public int hitCount;
		public boolean on;

		public Segment(int segmentLength, int segmentCount) {
			marker = -1;
			on = false;
			runs = new RunBuffer(segmentLength, segmentCount);
		}

		// A circular buffer for adding, but consumption is done by index
		public final class RunBuffer {
			public int minSize, bufferLength, limit;	// limit to number of runs
			/**
			 * Even slots count consecutive entries one apart, and each odd slot holds the gap that
			 * follows them minus one, so the slots from start through end sum to total (the width)
			 * while count is the number of entries.
			 */
			public int[] data;
			public int start, end;  // data[end] is incomplete, end+1 takes the next run
			public int total, count;  // derived values
			public boolean pendingZero;
			public RunBuffer(int minSize, int segmentCount) {
				pendingZero = true;
				this.minSize = minSize;
				// The pair layout needs an even length: an odd minSize is rounded up and two slots
				// are added, so minSize 5 gives 8 and minSize 4 gives 6.
				bufferLength = minSize % 2 != 0 ? 1+minSize : minSize;
				bufferLength += 2;
				this.limit = segmentCount;
				data = new int[bufferLength];
				start = end = total = count = 0;
				data[0] = 0;
			}

			/**
			 * A gap of 1 joins the open group; a larger gap closes the group and opens a new one
			 * holding just this entry.
			 */
			public void addRun(int runlength) {
				if (runlength == 1) {
					++data[end];
					++total;
				} else {
					data[end+1] = runlength-1;
					end = (end + 2) % bufferLength;
					total += runlength;
					if (end == start)
						throw new IllegalStateException("Circular buffer add wrap around");
					data[end] = 1;
				}
				++count;
			}
		}
	}

	/**
	 * index is the last buffer entry the channel has processed (-1 before the first), and done
	 * marks that the newest entry's closing extension has been applied.
	 */
	public final class Channel {
		public Cursor forward, backward, extra;
		public Segment segment;
		public int index;
		public boolean done;
		public int maxExtra;

		public Channel(int segmentLength, int segmentCount, int maxExtra) {
			forward = new Cursor();
			backward = new Cursor();
			extra = new Cursor();
			index = -1;
			done = false;
			segment = new Segment(segmentLength, segmentCount);
			this.maxExtra = maxExtra;
		}

		/**
		 * The next entry may be taken only after reporting has caught up with forward
		 * (advanceWindow copies the mark into backward) and an entry exists before head.
		 */
		public boolean canAdvance() {
			if (!forward.equals(backward))
				return false;
			if (index != -1)
				if ((1 + index) % bufferSize == head)
					return false;
			return true;
		}

		/**
		 * Runs when the window turns off and pushes forward from the last processed entry by up to
		 * maxExtra numbers, stopping at the end of its hundred. E.g. digits ending in 95 with
		 * maxExtra 10 give c = 4 and a count of 5, so numbers up to the one ending in 99 are
		 * covered.
		 */
		public void extrapolate() {
			if (index == -1)
				throw new IllegalStateException("Not yet started scanning before extrapolate");
			byte[] digits = DigitMultiScanner.this.digits[index];
			int c = maxExtra;
			if (digits.length > 2) {
				int t2 = 10*(digits[digits.length-2]-'0');
				t2 += digits[digits.length-1]-'0';
				t2 = 99-t2;
				c = c > t2 ? t2 : c;
			}
			if (c > maxExtra)
				throw new IllegalStateException(StringUtils.newBuilder("calcExtraForward return a larger number than ").append(maxExtra).toString());
			forward.extend(index, 1+c);
		}

		/**
		 * Feeds the gap of the entry after index into the window. cont becomes -1 when the window
		 * falls below limit entries, -2 when it reaches limit, and stays 0 otherwise.
		 */
		public void advance() {
			boolean wasOn = segment.on;
			int offset;
			if (index == -1) {
				if (tail != 0 || head != 1)
					throw new IllegalStateException("Invalid state when scan is started");
			}
			int position = (1 + index) % bufferSize;
			offset = offsets[position]; {
				Segment.RunBuffer r = segment.runs;
				int v = offset;
				int cont = 0; // (1)for cont == -1 change to off, (2)for cont == -2, change to on, (3)maintain for cont == 0
				if (v < 1) {
					// Only the first entry can carry a gap of 0, since addNumber stores 0 when
					// there is no previous number; that gap is counted as width 1.
					if (r.pendingZero && v == 0) {
						r.pendingZero = false;
						v = 1;
					} else
						throw new IllegalArgumentException("Offset for circular buffer less than 1");
				}
				// Make space for the new value
				if (v >= r.minSize) {
					// A gap at least as wide as the window empties it, leaving only the new entry;
					// if it had held limit entries or more, the channel turns off.
					if (r.count >= r.limit)
						cont = -1;
					r.start = r.end = r.total = r.count = 0;
					r.data[0] = 0;
					r.addRun(1);
				} else {
					// excess is how far the window would pass minSize with this gap. Leading
					// groups are dropped whole while they fit in the excess, then any remainder
					// trims single entries from the first group; e.g. minSize 5, total 4 and v 3
					// give excess 2.
					int excess = r.total + v - r.minSize;
					if (excess > 0) {
						int prevCount = r.count;
						while (excess > 0) {
							int next = r.data[r.start];
							if (next <= excess) {
								int run = next + r.data[1+r.start];
								excess -= run;
								r.count -= next;
								r.total -= run;
								if (r.start == r.end)
									throw new IllegalStateException("Circular buffer consume wrap around");
								r.start = (2 + r.start) % r.bufferLength;
							} else {
								r.data[r.start] = next - excess;
								r.count -= excess;
								r.total -= excess;
								excess = 0;
							}
						}
						int removed = prevCount - r.count;
						// Turns off only if the window held at least limit entries before trimming
						// and will hold fewer than limit once the new entry is added.
						if (r.count+removed >= r.limit && r.count + 1 < r.limit) {
							cont = -1;
						}
					} else {
						// Without trimming, the window turns on exactly when the new entry brings
						// it to limit entries, e.g. limit 3 with two entries already inside.
						if (r.count+1 == r.limit)
							cont = -2;
					}

					r.addRun(v);
				}
				boolean on = segment.on;
				if (cont == -1) { // cont == -1 change to off
					if (on)
						segment.on = false;
					else
						throw new IllegalStateException("Change to off received when the state is already off");
					segment.marker = 1;
				} else if (cont == -2){
					if (on)
						throw new IllegalStateException("Change to on received when the state is already on");
					segment.on = true;
					if (segment.marker >= 0)
						++segment.marker;
				} else if (!on) {
					if (segment.marker >= 0)
						++segment.marker;
				}
				segment.hitCount = segment.runs.count;
				if (cont == -2) {  // change off to on
					int marker = segment.marker;
					if (marker < 0 || segment.hitCount <= marker) {
						// The window's first entry is position + 1 - hitCount. extra is pulled
						// back from it by up to maxExtra numbers but not below the start of its
						// hundred. This happens only if the channel has never turned off or has
						// been off for at least as many advances as the window holds entries.
						int checkpt = index + 2;
						checkpt = (checkpt % bufferSize) - segment.hitCount;
						if (checkpt < 0)
							checkpt += bufferSize;
						byte[] digits = DigitMultiScanner.this.digits[checkpt];
						int c = maxExtra;
						if (digits.length > 2) {
							int t2 = 10*(digits[digits.length-2]-'0');
							t2 += digits[digits.length-1]-'0';
							c = c > t2 ? t2 : c;
						}
						if (c > maxExtra)
							throw new IllegalStateException(StringUtils.newBuilder("calcExtraForward return a larger number than ").append(maxExtra).toString());
						if (isBefore(checkpt, head))
							extra.extend(checkpt, -c);
					}
					forward.extend(position, 1);
				} else if (cont == 0) {
					if (!wasOn) { // off state
						// While off, the window's first entry less maxExtra is offered to extra
						// and forward; extend ignores it when the cursors are already further on.
						int marker = segment.marker;
						if (marker < 0 || segment.hitCount <= marker) {
							int checkpt = index + 2;
							checkpt = (checkpt % bufferSize) - segment.hitCount;
							if (checkpt < 0)
								checkpt += bufferSize;
							// Only if the position checkpt has already been added
							if (isBefore(checkpt, head)) {
								extra.extend(checkpt, -maxExtra);
								forward.extend(checkpt, -maxExtra);
							}
						}
					} else {
						forward.extend(position, 1);
					}
				} else if (cont == -1) {  // change on to off
					// digits[index] is still the previous entry here, because index is updated
					// only after this block.
					extrapolate();
				}
			}
			index = position;
		}
	}

	/**
	 * Ring arrays indexed by slot. Live entries run from tail up to head - 1, and head is the next
	 * free slot; offsets holds each number's gap from the previous number, capped at maxDelta.
	 */
	public byte[][] digits;
	public int[] offsets, values, hits;
	public int channelCount, maxDelta, bufferSize;
	public Channel[] channels;
	public DigitSink sink;
	public byte[] lastDigits;
	public int head, tail;
	public boolean initial; // true until the tail is first moved
	/**
	 * The point up to which numbers have been reported.
	 */
	public Cursor mark;

	/**
	 * Each conditions row is {window width, entries needed, maxExtra}. For rows {5,3,10} and
	 * {8,4,2}, maxDelta is 8 and bufferSize is 3+10+4 = 17.
	 */
	public DigitMultiScanner(int[][] conditions, DigitSink sink) {
		maxDelta = 0;
		bufferSize = 0;
		channelCount = conditions.length;
		this.sink = sink;
		channels = new Channel[channelCount];
		lastDigits = null;
		head = tail = 0;
		initial = true;
		mark = new Cursor();
		for (int iChannel=channelCount-1; iChannel >= 0; --iChannel) {
			maxDelta = Math.max(maxDelta, conditions[iChannel][0]);
			bufferSize = Math.max(bufferSize, conditions[iChannel][1]+conditions[iChannel][2]+4);
			channels[iChannel] = new Channel(conditions[iChannel][0], conditions[iChannel][1], conditions[iChannel][2]);
		}
		digits = new byte[bufferSize][];
		hits = new int[bufferSize];
		values = new int[bufferSize];
		offsets = new int[bufferSize];
		pending = false;
	}

	/**
	 * Set when advanceWindow(false) found no forward cursor before the newest entry, so the window
	 * is tried again on the next call or by advanceChannels.
	 */
	public boolean pending;
	public void addNumber(byte[] digits, int value) {
		if (digits.length != 8)
			throw new IllegalArgumentException(StringUtils.newBuilder("Number of digits mismatch: ").append(new String(digits)).toString());
		int diff = 0;
		if (lastDigits != null) {
			long place = 1;
			long sum = 0;
			boolean capped = false;
			// The gap is summed from the least significant digit and is stored as maxDelta once
			// the running sum passes maxDelta; 00000120 then 00000125 gives 5.
			for (int i=digits.length-1; i >= 0; --i) {
				sum += place * (digits[i] - lastDigits[i]);
				if (sum > maxDelta) {
					capped = true;
					break;
				}
				place *= 10;
			}
			// A zero or negative gap means a repeated or out-of-order number.
			if (!capped && sum <= 0)
				throw new IllegalStateException("Scanned numbers not in order");
			diff = capped ? maxDelta : (int) sum;
		}
		this.digits[head] = digits;
		hits[head] = 0;
		values[head] = value;
		offsets[head] = diff;
		head = (1+head) % bufferSize;
		for (int iChannel=channelCount-1; iChannel >= 0; --iChannel) {
			Channel channel = channels[iChannel];
			// head has already moved, so a cursor past the old last entry can be rebased onto the
			// new entry.
			if (channel.forward.count > 0)
				channel.forward.commit();
			if (channel.backward.count > 0)
				channel.backward.commit();
			if (channel.extra.count > 0)
				channel.extra.commit();
		}
		mark.commit();
		if (head == tail)
			throw new IllegalStateException("DigitMultiScanner circular buffer overflow");

		boolean dec = false;
		// Alternates advancing every channel as far as it can go with reporting through
		// advanceWindow, until no channel moves and nothing is pending.
		while (true) {
			boolean adv = false;
			for (int iChannel = channelCount - 1; iChannel >= 0; --iChannel) {
				Channel channel = channels[iChannel];
				while (channel.canAdvance()) {
					channel.advance();
					adv = true;
				}
			}
			if (!adv && !pending) {
				pending = dec;
				break;
			}
			dec = advanceWindow(false);
			pending = false;
		}

		this.lastDigits = digits;
	}

	/**
	 * Each channel keeps advancing, or at the newest entry applies a one-time closing extension
	 * (extrapolate if on, otherwise one past the entry); the window advances after every round
	 * until nothing changes.
	 */
	public void advanceChannels() {
		if (pending)
			advanceWindow(true);
		while (true) {
			boolean advanced = false;
			for (int iChannel = channelCount - 1; iChannel >= 0; --iChannel) {
				Channel channel = channels[iChannel];
				if (channel.index == -1 || (1 + channel.index) % bufferSize != head) {
					while (channel.canAdvance()) {
						if (channel.index == -1)
							break;
						channel.advance();
						advanced = true;
					}
				} else {
					if (!channel.done) {
						if (channel.segment.on)
							channel.extrapolate();
						else {
							channel.extra.extend(channel.index, 1);
							channel.forward.extend(channel.index, 1);
						}
						channel.done = true;
						advanced = true;
					}
				}
			}
			if (!advanced)
				break;
			advanceWindow(true);
		}
	}

	public Cursor probe = new Cursor();
	public Cursor candidate = new Cursor();
	/**
	 * probe starts just past the newest entry (forward false) or at head (forward true), then
	 * drops to the earliest forward cursor of any channel; true is returned only when no cursor
	 * lies before it and forward is false.
	 */
	public boolean advanceWindow(boolean forward) {
		probe.position = forward ? head : ((head + bufferSize - 1) % bufferSize);
		probe.count = 1;
		boolean advanced = false;
		for (int iChannel = channelCount - 1; iChannel >= 0; --iChannel) {
			Channel channel = channels[iChannel];
			if (channel.forward.precedes(probe)) {
				probe.position = channel.forward.position;
				probe.count = channel.forward.count;
				advanced = true;
			}
		}
		if (!advanced) {
			if (forward)
				throw new IllegalStateException("nc before head not found");
			return true;
		}
		advanced = false;

		boolean[] inMark = new boolean[channelCount];
		while (mark.precedes(probe)) {
			candidate.position = probe.position;
			candidate.count = probe.count;
			for (int iChannel=channelCount-1; iChannel >= 0; --iChannel) {
				Cursor channelExtra = channels[iChannel].extra;
				// candidate becomes the earliest extra cursor strictly between mark and probe, so
				// each pass reports only up to the next such boundary.
				if (mark.precedes(channelExtra) && channelExtra.precedes(candidate)) {
					candidate.position = channelExtra.position;
					candidate.count = channelExtra.count;
				}
			}

			for (int iChannel=channelCount-1; iChannel >= 0; --iChannel) {
				Channel channel = channels[iChannel];
				if (channel.extra.equals(mark))
					inMark[iChannel] = true;
			}

			report: {
				if (mark.position == -1)
					break report;
				int markEnd = 0;
				for (int i=0; i < channelCount; ++i)
					markEnd += (inMark[i])?1:0;

				// When some channel's extra sits at the mark, the gaps between entries are filled
				// as well; a synthesized number gets value 14 if more than one channel is flagged,
				// otherwise 13.
				if (markEnd > 0) { // straight combine candidate and mark position ranges
					if (mark.count <= 0 || candidate.position == mark.position) {
						int start = mark.position;
						int proximity = mark.count;
						// The range ends just before candidate. E.g. with entry 00000120 followed
						// by 00000125, after 120 is reported the next entry is taken with
						// proximity -4, so 121 to 124 are synthesized before 125 is reported with
						// its own value.
						do {
							byte[] key = digits[start];
							if (proximity != 0) {
								byte[] key2 = new byte[8];
								// Subtracts digit by digit with borrow: 00000120 minus 1 turns the
								// last digit into 9 with diff -9, so rest stays 1 and the tens
								// digit drops from 2 to 1.
								if (proximity <= 0) {
									long rest = -proximity;
									for (int i = key2.length; --i >= 0; ) {
										int diff = (int) (rest % 10);
										byte digit = (byte) (key[i] - diff);
										key2[i] = digit;
										if (digit < '0') {
											digit += 10;
											key2[i] = digit;
											diff -= 10;
										}
										rest = (rest - diff) / 10;
									}
								} else {
									long rest = proximity;
									for (int i = key2.length; --i >= 0; ) {
										int diff = (int) (rest % 10);
										byte digit = (byte) (key[i] + diff);
										key2[i] = digit;
										if (digit > '9') {
											digit -= 10;
											key2[i] = digit;
											diff -= 10;
										}
										rest = (rest - diff) / 10;
									}
								}
								key = key2;
								sink.onNumber(key, (byte)((markEnd > 1) ? 14 : 13));
							} else {
								sink.onNumber(key, (byte)values[start]);
								if (start != candidate.position) {
									start = (start + 1) % bufferSize;
									proximity = -(offsets[start]-1);
									continue;
								}
							}
							++proximity;
						} while (start != candidate.position || proximity < candidate.count);
					}
				} else {
					// Otherwise only buffered entries are reported, from the entry after the mark
					// (or the mark's own entry when its offset is zero or negative) through
					// candidate's entry, or through the entry before it when candidate sits at or
					// before its entry.
					int start = (mark.count > 0) ? ((mark.position + 1) % bufferSize) : mark.position;
					int end = candidate.position;
					if (candidate.count <= 0) {
						if (start == end)
							break report;
						end = (end + bufferSize - 1) % bufferSize;
					}
					while (start == end || isBefore(start, end)) {
						sink.onNumber(digits[start], (byte) values[start]);
						start = (start + 1) % bufferSize;
					}
				}
			}

			mark.position = candidate.position;
			mark.count = candidate.count;
			advanced = true;
		}

		if (!advanced)
			return false;

		for (int iChannel=channelCount-1; iChannel >= 0; --iChannel) {
			Channel channel = channels[iChannel];
			// Copying the mark into backward lets canAdvance succeed again for channels whose
			// forward has been reached; extra is raised so it never trails the mark.
			channel.backward.position = mark.position;
			channel.backward.count = mark.count;
			if (isBefore(channel.extra.position, mark.position)
					|| ( (channel.extra.position == mark.position) && (mark.count > channel.extra.count) ) ) {
				channel.extra.position = mark.position;
				channel.extra.count = mark.count;
			}
		}

		// Eliminate digits that have scanned out
		if (!initial || mark.position > 0) {
			// The new tail is the mark's entry, or the entry before it when the mark sits at or
			// before its entry, pulled back to the next entry any channel still has to process.
			int markTail = mark.position;
			if (mark.count <= 0) {
				markTail = mark.position;
				if (markTail == tail)
					throw new IllegalStateException("getPrevPos: getting earlier than tail");
				--markTail;
				if (markTail < 0)
					markTail+=bufferSize;
			}
			if (head == tail)
				throw new IllegalStateException("DigitMultiScanner circular buffer overflow");
			for (int c=channelCount-1; c >= 0; --c) {
				int min = 1 + channels[c].index;
				min %= bufferSize;
				if (isBefore(min, markTail))
					markTail = min;
			}
			tail = markTail;
			initial = false;
		}

		return false;
	}

	// Compares two buffer positions in order from the tail
	public boolean isBefore(int pos1, int pos2) {
		// -1 is left as is and so sorts first; with bufferSize 10 and tail 7, slot 2 becomes 12
		// and so comes after slot 8.
		if (pos1 != -1 && pos1 < tail)
			pos1 += bufferSize;
		if (pos2 != -1 && pos2 < tail)
			pos2 += bufferSize;
		return pos1 < pos2;
	}

}
