/*
 * Declares 85 integer constants, each named CODE_ followed by its own value, running without gaps
 * from -3 to 80, plus one extra name for 80. The names carry no meaning beyond the number. A class
 * that implements the interface can use them unqualified.
 */
package com.fenreren.soar.error;

public interface ErrorKind {
	/**
	 * Negative values are part of the range, so a kind cannot be assumed to be non-negative, for
	 * example when one is used to index an array.
	 */
	public final static int CODE_MINUS_3 = -3;
	public final static int CODE_MINUS_2 = -2;
	public final static int CODE_MINUS_1 = -1;
	/**
	 * CODE_0 equals 0, the same value as ErrorCodes.INTERNAL_ERROR and ERROR_NONE; the two
	 * interfaces are separate number spaces, and an int carries no record of which one it came
	 * from.
	 */
	public final static int CODE_0 = 0;
	public final static int CODE_1 = 1;
	public final static int CODE_2 = 2;
	public final static int CODE_3 = 3;
	public final static int CODE_4 = 4;
	public final static int CODE_5 = 5;
	public final static int CODE_6 = 6;
	public final static int CODE_7 = 7;
	public final static int CODE_8 = 8;
	public final static int CODE_9 = 9;
	public final static int CODE_10 = 10;
	public final static int CODE_11 = 11;
	public final static int CODE_12 = 12;
	public final static int CODE_13 = 13;
	public final static int CODE_14 = 14;
	public final static int CODE_15 = 15;
	public final static int CODE_16 = 16;
	public final static int CODE_17 = 17;
	public final static int CODE_18 = 18;
	public final static int CODE_19 = 19;
	public final static int CODE_20 = 20;
	public final static int CODE_21 = 21;
	public final static int CODE_22 = 22;
	public final static int CODE_23 = 23;
	public final static int CODE_24 = 24;
	public final static int CODE_25 = 25;
	public final static int CODE_26 = 26;
	public final static int CODE_27 = 27;
	public final static int CODE_28 = 28;
	public final static int CODE_29 = 29;
	public final static int CODE_30 = 30;
	public final static int CODE_31 = 31;
	public final static int CODE_32 = 32;
	public final static int CODE_33 = 33;
	public final static int CODE_34 = 34;
	public final static int CODE_35 = 35;
	public final static int CODE_36 = 36;
	public final static int CODE_37 = 37;
	public final static int CODE_38 = 38;
	public final static int CODE_39 = 39;
	public final static int CODE_40 = 40;
	public final static int CODE_41 = 41;
	public final static int CODE_42 = 42;
	public final static int CODE_43 = 43;
	public final static int CODE_44 = 44;
	public final static int CODE_45 = 45;
	public final static int CODE_46 = 46;
	public final static int CODE_47 = 47;
	public final static int CODE_48 = 48;
	public final static int CODE_49 = 49;
	public final static int CODE_50 = 50;
	public final static int CODE_51 = 51;
	public final static int CODE_52 = 52;
	public final static int CODE_53 = 53;
	public final static int CODE_54 = 54;
	public final static int CODE_55 = 55;
	public final static int CODE_56 = 56;
	public final static int CODE_57 = 57;
	public final static int CODE_58 = 58;
	public final static int CODE_59 = 59;
	public final static int CODE_60 = 60;
	public final static int CODE_61 = 61;
	public final static int CODE_62 = 62;
	public final static int CODE_63 = 63;
	public final static int CODE_64 = 64;
	public final static int CODE_65 = 65;
	public final static int CODE_66 = 66;
	public final static int CODE_67 = 67;
	public final static int CODE_68 = 68;
	public final static int CODE_69 = 69;
	public final static int CODE_70 = 70;
	public final static int CODE_71 = 71;
	public final static int CODE_72 = 72;
	public final static int CODE_73 = 73;
	public final static int CODE_74 = 74;
	public final static int CODE_75 = 75;
	public final static int CODE_76 = 76;
	public final static int CODE_77 = 77;
	public final static int CODE_78 = 78;
	public final static int CODE_79 = 79;
	public final static int CODE_80 = 80;
	/**
	 * A second name for 80: it compares equal to CODE_80, and a switch listing both as cases fails
	 * to compile as a duplicate label.
	 */
	public final static int CODE_80_ALT = 80;
}
