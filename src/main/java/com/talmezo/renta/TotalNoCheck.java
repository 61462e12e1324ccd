package com.talmezo.renta;

/**
 * Mutable totals shared by one onChanged pass and its options: debt1 is the full amount, and debt0
 * leaves out the debt entry.
 */
final class TotalNoCheck {

    int debt1;
    int debt0;
    TotalNoCheck() { debt1=0;debt0=0; }
}
