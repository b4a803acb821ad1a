package evrivo.util;

import evrivo.messages.HandelC;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Bit-width helpers for value domains. Zero and negative inputs are mostly passed through
 * unchanged rather than rounded.
 */
public class MathUtil {

	private static int nextInt = 0;

	/**
	 * Returns the number of bits for a given cardinality, computed as the ceiling of its base 2 logarithm. A
	 * cardinality that would give 0 bits gives 1 bit instead.
	 * 
	 * @param cardinality
	 *            number of elements of the domain of values
	 * @return the (minimum) number of bits, for example 2 for a cardinality of 4 elements
	 */
	public static int getNumberOfBitsSigned(int cardinality) {
		
		int answer = cardinality;

		// Only a positive cardinality takes the logarithm, and a negative one is returned as it
		// is. For example, 4 gives 2 and 5 gives 3.
		if (answer > 0) {
			answer = (int) Math.ceil(Math.log(answer) / Math.log(2));
		}

		// Cardinality 1 gives a logarithm of 0, and cardinality 0 skips it. Both end here as 1
		// bit.
		if (answer == 0) {
			answer = 1;
		}

		return answer;
	}

	public static int getNumberOfBitsUnsigned(int cardinality) {

		// smallest number of bits (at least 1) whose cardinality covers the
		// given one
		int answer = 1;
		
		// Grows until 2^answer covers the cardinality, so 5 stops at 3 bits (8 values) and
		// anything up to 2 stays at 1.
		while (getCardinality(answer) < cardinality) {
			answer++;
		}

		return answer;
	}
	
	/**
	 * Returns the number of bits for a certain number.
	 * 
	 * Ex.: <br>
	 * 0 --> 1 <br>
	 * 1 --> 1 <br>
	 * 2 --> 2 <br>
	 * 3 --> 2 <br>
	 * 4 --> 3 <br>
	 * 8 --> 4 <br>
	 * 16 --> 5 <br>
	 * 
	 * @param number the target number
	 * @return the number of bits
	 */
	public static int getUnsignedBitsForNumber(int number) {
		
		// The values 0..number are number+1 distinct values, so 4 needs cardinality 5, which is 3
		// bits.
		return getNumberOfBitsUnsigned(number + 1);
		
	}

	public static int getCardinality(int numberOfBits) {

		int answer = numberOfBits;

		// Zero or negative bit counts are returned unchanged, so 0 bits gives cardinality 0, not
		// 1.
		if (answer > 0) {
			answer = (int) Math.pow(2, answer);
		}

		return answer;
	}

	public static int getOffset(int numberOfBits) {
		// This is the count of non-negative signed values, so 4 bits gives 8 for the range -8..7.
		return getCardinality(numberOfBits) / 2;
	}

	public static int getUnsignedInt(int signedInt, int numberOfBits) {

		// Adding the cardinality keeps the dividend non-negative. With 4 bits, -8 maps to 0, 0 to
		// 8 and 7 to 15. A bit count of 0 makes the divisor 0, and the remainder throws
		// ArithmeticException.
		return (signedInt + getCardinality(numberOfBits) + getOffset(numberOfBits)) % getCardinality(numberOfBits);
	}

	/**
	 * Calculates the range of signed integers for a number of bits, ordered as in their two's complement
	 * representation: first 0 up to offset-1, then -offset up to -1.
	 * 
	 * @param numberOfBits
	 *            the number of bits of the range
	 * @return the range (as List) of integers
	 */
	public static List getSignedIntRangeOrderedBySignedRepresentation(int numberOfBits) {

		List positiveNumbers = new Vector();
		// LO(0) .. UP(offset-1)

		for (int i = 0; i < getOffset(numberOfBits); i++) {
			positiveNumbers.add(new Integer(i));
		}

		// LO(-offset) .. UP(-1)

		Vector negativeNumbers = new Vector();

		// For 3 bits the result is [0, 1, 2, 3, -4, -3, -2, -1], so each list index equals the
		// value's bit pattern.
		for (int i = getOffset(numberOfBits); i > 0; i--) {
			negativeNumbers.add(new Integer(0 - i));
		}

		positiveNumbers.addAll(negativeNumbers);

		return positiveNumbers;
	}

	/**
	 * Returns a vector of integers with a range of unsigned ones.
	 * 
	 * 4 bits --> 0 to 15 3 bits --> 0 to 7 2 bits --> 0 to 3 1 bits --> 0 to 1 ...
	 * 
	 * @param numberOfBits
	 *            the number of bits to be represented
	 * @return a vector of integers with the unsigned representation
	 */
	public static List getUnsignedIntRange(int numberOfBits) {

		List numbers = new Vector();
		// 0 bits yields an empty list.
		for (int i = 0; i < getCardinality(numberOfBits); i++) {
			numbers.add(new Integer(i));
		}

		return numbers;
	}

	/**
	 * Gives the number in Handel C format (adds HandelC.NEG to negative numbers)
	 * 
	 * 1 --> 1
	 * -1 --> HandelC.NEG followed by 1
	 */
	public static String getIntName(int i) {
		
		String answer;
		
		if (i < 0) {
			answer = HandelC.NEG + Math.abs(i);				
		} else {
			answer = i + "";
		}	
		
		return answer;
	}	
	
	// TEST
	public static void main(String[] args) {

		int numberOfBits = 4;

		int cardinality = getCardinality(numberOfBits);

		numberOfBits = getNumberOfBitsSigned(cardinality);

		int offset = getOffset(numberOfBits);

		System.out.println("Number of bits = " + numberOfBits);
		System.out.println("Cardinality = " + cardinality);
		System.out.println("Offset = " + offset);

		System.out.println(getSignedIntRangeOrderedBySignedRepresentation(numberOfBits));
	}

	public static int getNextInt() {
		// One counter is shared by every caller in the JVM, and it returns 0 first.
		return nextInt++;
	}

	/**
	 * Creates a Set of the integers that range on the interval [min, max].
	 * 
	 * @return Set of integers that range on the corresponding interval
	 */
	public static Set getInterval(int min, int max) {
		
		Set set = new HashSet();
		
		// When min is greater than max, the set is empty.
		for (int i = min; i <= max; i++) {
			set.add(new Integer(i));
		}
		
		return set;
	}	
}
