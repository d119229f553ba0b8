/**
 * Holds forty public static int values, set once in the static initializer and strictly ascending
 * from 0 (slotA) to 160 (slotAN), with gaps between neighbours ranging from 1 to 69. Nothing in
 * the class reads or changes them after that. They are not final, so any code can reassign them at
 * run time, and each read sees the value assigned last. The static initializer only fixes their
 * starting values, which take effect when the class is first initialized.
 */
public final class PlaybackSlots
{
    public static int slotA;
    public static int slotB;
    public static int slotC;
    public static int slotD;
    public static int slotE;
    public static int slotF;
    public static int slotG;
    public static int slotH;
    public static int slotI;
    public static int slotJ;
    public static int slotK;
    public static int slotL;
    public static int slotM;
    public static int slotN;
    public static int slotO;
    public static int slotP;
    public static int slotQ;
    public static int slotR;
    public static int slotS;
    public static int slotT;
    public static int slotU;
    public static int slotV;
    public static int slotW;
    public static int slotX;
    public static int slotY;
    public static int slotZ;
    public static int slotAA;
    public static int slotAB;
    public static int slotAC;
    public static int slotAD;
    public static int slotAE;
    public static int slotAF;
    public static int slotAG;
    public static int slotAH;
    public static int slotAI;
    public static int slotAJ;
    public static int slotAK;
    public static int slotAL;
    public static int slotAM;
    public static int slotAN;

	
	static
    {
		slotA = 0;
        slotB = 6;
        slotC = 8;
        slotD = 10;
        slotE = 12;
        slotF = 15;
        slotG = 19;
        slotH = 24;
        slotI = 30;
        slotJ = 32;
        slotK = 33;
        slotL = 34;
        slotM = 35;
        slotN = 39;
        slotO = 40;
        slotP = 45;
        slotQ = 47;
        slotR = 48;
        slotS = 53;
        slotT = 60;
        slotU = 62;
        slotV = 63;
        slotW = 64;
        slotX = 65;
        slotY = 66;
        slotZ = 67;
        slotAA = 68;
        slotAB = 69;
        slotAC = 70;
        slotAD = 71;
        slotAE = 72;
        slotAF = 73;
        slotAG = 78;
        slotAH = 81;
        slotAI = 82;
        slotAJ = 83;
        slotAK = 84;
        slotAL = 85;
        slotAM = 91;
		slotAN = 160;
	}

	
}
