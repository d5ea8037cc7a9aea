/*
 * Adaptive escape estimate held as a 16-bit scaled sum. init seeds the sum, getMean reads and
 * decays it, and update doubles it on a slowing schedule.
 */
package com.ralrizo.ppmd;

@SuppressWarnings({"PointlessArithmeticExpression", "NumericCastThatLosesPrecision"})
class SeeContext {
    public int summ; // Kept to 16 bits
    public byte shift;
    public byte count;

    // Returns summ >>> shift, but at least 1, and subtracts the shifted value from summ.
    public final int getMean() {
        int retVal = summ >>> shift;
        summ = (summ - retVal) & 0xFFFF;
        return retVal == 0 ? retVal + 1 : retVal;
    }

    public final void init(int initVal) {
        shift = 7 - 4;
        summ = (initVal << shift) & 0xFFFF;
        count = (byte) ((3 + 4) & 0xFF);  // = 7
    }
	
    public final void update() {
        if ((shift & 0xFF) < 7) {
            if ((--count) == 0) {
                summ = ((summ * 2) & 0xFFFF);
                count = (byte) ((3 << shift++) & 0xFF);
            }
        }
    }
}
