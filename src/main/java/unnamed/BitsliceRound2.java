/*
 * Applies one fixed network of Boolean gates to the wire fields of a shared CipherState, so every
 * bit position of those fields is worked on as an independent lane in parallel. BitsliceRound2
 * implements RoundFunction and holds nothing but a reference to the CipherState given at
 * construction, which transformBlock reads and rewrites in place. The body is straight-line code
 * with no branches or loops, and each statement is a single AND, OR, XOR, AND-NOT or NOT gate.
 * Many fields are scratch wires that are overwritten several times, so the order of statements is
 * part of the computation. Fields updated by XORing a fresh value into their own previous content
 * carry the results of the call forward to whatever reads the state afterwards.
 */
package unnamed;

final class BitsliceRound2
implements RoundFunction {

    /**
     * Holds a reference to the CipherState passed in, not a copy, so every gate in transformBlock
     * reads and writes that shared object directly, and any other holder of the same CipherState
     * sees the changes once the call returns.
     */
    private final CipherState s;

    /**
     * Stores the reference with no null check; a null CipherState is accepted here and only fails
     * with a NullPointerException at the first field access in transformBlock.
     */
    private BitsliceRound2(CipherState cipherState) {
        this.s = cipherState;
    }

    // The extra parameter only tells this constructor apart from the private one.
    BitsliceRound2(CipherState cipherState, byte tag) {
        // The tag byte is dropped by this delegation, so instances built with different tag values
        // over the same CipherState behave the same.
        this(cipherState);
    }

    // Evaluates this round's bitsliced gate network over the shared wire state; the arrays are not used here.
    @Override
    public final void transformBlock(byte[] data, byte[] buffer) {
        // Per lane, the next four steps compute w1 = ((w26 & w66) ^ w139 | w42) & ~w124. In a lane
        // with w26=1, w66=1, w139=0, w42=0 and w124=0 the AND gives 1, the XOR and OR keep 1 and
        // the AND-NOT leaves 1; setting w124 to 1 in that lane forces the result to 0 whatever the
        // other inputs are.
        this.s.w1 = this.s.w26 & this.s.w66;
        this.s.w1 = this.s.w139 ^ this.s.w1;
        this.s.w1 = this.s.w1 | this.s.w42;
        this.s.w1 = this.s.w1 & ~this.s.w124;
        // w177 = w50 ^ (w26 & ~w4) is folded into w144 before w144 is folded into w1, so w1
        // combines with the updated w144 and not the incoming one; swapping those two XORs would
        // change w1.
        this.s.w177 = this.s.w26 & ~this.s.w4;
        this.s.w177 = this.s.w50 ^ this.s.w177;
        this.s.w144 = this.s.w177 ^ this.s.w144;
        this.s.w1 = this.s.w144 ^ this.s.w1;
        this.s.w181 = this.s.w26 & ~this.s.w181;
        this.s.w181 = this.s.w184 ^ this.s.w181;
        this.s.w138 = this.s.w181 ^ this.s.w138;
        this.s.w174 = this.s.w138 ^ this.s.w174;
        // w138 can be reused as scratch only because the step before has already folded its
        // previous value into w174; the same read-then-reuse rule governs w100 and w139 in the
        // next few steps.
        this.s.w138 = this.s.w26 & ~this.s.w4;
        this.s.w138 = this.s.w66 ^ this.s.w138;
        this.s.w100 = this.s.w138 ^ this.s.w100;
        this.s.w148 = this.s.w100 ^ this.s.w148;
        this.s.w100 = this.s.w26 & ~this.s.w50;
        this.s.w44 = this.s.w100 ^ this.s.w44;
        this.s.w64 = this.s.w44 ^ this.s.w64;
        this.s.w139 = this.s.w26 & this.s.w139;
        this.s.w139 = this.s.w180 ^ this.s.w139;
        this.s.w168 = this.s.w139 ^ this.s.w168;
        this.s.w139 = this.s.w42 & this.s.w139;
        this.s.w139 = this.s.w71 ^ this.s.w139;
        // Builds w186 = w168 ^ (w124 | (w127 ^ (w42 & ~(w186 ^ w26)))), where w168 is the value
        // just produced from w139 and w127 is still the incoming value, so this block has to stay
        // after the w168 update and before w127 is first reassigned.
        this.s.w186 = this.s.w186 ^ this.s.w26;
        this.s.w186 = this.s.w42 & ~this.s.w186;
        this.s.w186 = this.s.w127 ^ this.s.w186;
        this.s.w186 = this.s.w124 | this.s.w186;
        this.s.w186 = this.s.w168 ^ this.s.w186;
        // The chain leaves w5 equal to the XOR of the incoming w5, w82, w101, w128 and w122; the
        // partial sums left in w128, w101 and w82 are overwritten by the next three steps before
        // anything reads them.
        this.s.w128 = this.s.w122 ^ this.s.w128;
        this.s.w101 = this.s.w128 ^ this.s.w101;
        this.s.w82 = this.s.w101 ^ this.s.w82;
        this.s.w5 = this.s.w82 ^ this.s.w5;
        // From here the new w5 is tabulated against w21 and w37. For example, w128 becomes (w21 |
        // w5) & ~w21, which equals w5 & ~w21: a lane with w5=1 and w21=0 gives 1, and any lane
        // with w21=1 gives 0.
        this.s.w82 = this.s.w21 | this.s.w5;
        this.s.w101 = this.s.w37 | this.s.w82;
        this.s.w128 = this.s.w82 & ~this.s.w21;
        this.s.w82 = this.s.w82 & ~this.s.w37;
        this.s.w82 = this.s.w5 ^ this.s.w82;
        this.s.w122 = this.s.w5 & this.s.w21;
        this.s.w168 = this.s.w37 | this.s.w122;
        this.s.w168 = this.s.w128 ^ this.s.w168;
        this.s.w165 = this.s.w168 ^ this.s.w165;
        // w122 ^ (w37 | w122) reduces to w37 & ~w122, with w122 here being w5 & w21. Lane check:
        // w37=1 and w122=0 give 0 ^ 1 = 1, while w122=1 gives 1 ^ 1 = 0.
        this.s.w128 = this.s.w37 | this.s.w122;
        this.s.w128 = this.s.w122 ^ this.s.w128;
        this.s.w127 = this.s.w122 & ~this.s.w37;
        this.s.w71 = this.s.w37 | this.s.w122;
        this.s.w71 = this.s.w29 & this.s.w71;
        // The next two steps give w122 ^ (w122 & ~w37), which reduces to w122 & w37: a lane with
        // w122=1 and w37=0 yields 1 ^ 1 = 0, and w37=1 yields 1 ^ 0 = 1. The following step then
        // clears exactly those lanes from w29.
        this.s.w180 = this.s.w122 & ~this.s.w37;
        this.s.w180 = this.s.w122 ^ this.s.w180;
        this.s.w180 = this.s.w29 & ~this.s.w180;
        // w122 is reassigned to w154 & ~w5 here; all reads of its earlier value come before this
        // point, and any read added below would see the new value.
        this.s.w122 = this.s.w154 & ~this.s.w5;
        this.s.w49 = this.s.w122 ^ this.s.w49;
        this.s.w49 = this.s.w121 | this.s.w49;
        // w33 & ~w122 is computed three times in this block because w44 and w100 are each
        // overwritten by the step that follows before the value is needed again.
        this.s.w44 = this.s.w33 & ~this.s.w122;
        this.s.w44 = this.s.w122 ^ this.s.w44;
        this.s.w44 = this.s.w44 & ~this.s.w121;
        this.s.w100 = this.s.w33 & ~this.s.w122;
        this.s.w100 = this.s.w5 ^ this.s.w100;
        this.s.w49 = this.s.w100 ^ this.s.w49;
        this.s.w100 = this.s.w33 & ~this.s.w122;
        this.s.w138 = this.s.w5 | this.s.w122;
        this.s.w66 = this.s.w138 & ~this.s.w121;
        this.s.w28 = this.s.w138 ^ this.s.w28;
        this.s.w181 = this.s.w138 ^ this.s.w33;
        this.s.w138 = this.s.w33 & this.s.w138;
        this.s.w138 = this.s.w122 ^ this.s.w138;
        this.s.w184 = this.s.w138 & ~this.s.w121;
        // w144 keeps the value w33 & ~w5 through the later w49 update that reads it, and only then
        // is reassigned from w95.
        this.s.w144 = this.s.w33 & ~this.s.w5;
        this.s.w177 = this.s.w121 | this.s.w144;
        this.s.w177 = this.s.w181 ^ this.s.w177;
        this.s.w177 = this.s.w51 | this.s.w177;
        // w181 = w5 ^ w21 is held through the next block and used as a mask several times. The
        // following pair gives w52 = w5 ^ (w181 & ~w37); in a lane with w5=1, w21=0 and w37=0 that
        // is 1 ^ 1 = 0.
        this.s.w181 = this.s.w5 ^ this.s.w21;
        this.s.w52 = this.s.w181 & ~this.s.w37;
        this.s.w52 = this.s.w5 ^ this.s.w52;
        this.s.w166 = this.s.w29 & ~this.s.w181;
        this.s.w166 = this.s.w82 ^ this.s.w166;
        this.s.w166 = this.s.w84 & ~this.s.w166;
        this.s.w101 = this.s.w181 ^ this.s.w101;
        this.s.w101 = this.s.w29 & ~this.s.w101;
        this.s.w101 = this.s.w52 ^ this.s.w101;
        // Same masked term as the earlier w52 but XORed with w21 instead of w5, so the two results
        // differ exactly in the lanes where w181 is 1.
        this.s.w52 = this.s.w181 & ~this.s.w37;
        this.s.w52 = this.s.w21 ^ this.s.w52;
        this.s.w82 = this.s.w29 & ~this.s.w52;
        this.s.w82 = this.s.w5 ^ this.s.w82;
        this.s.w82 = this.s.w84 & this.s.w82;
        this.s.w82 = this.s.w165 ^ this.s.w82;
        this.s.w52 = this.s.w29 & ~this.s.w52;
        this.s.w52 = this.s.w128 ^ this.s.w52;
        this.s.w52 = this.s.w84 & ~this.s.w52;
        this.s.w128 = this.s.w29 & ~this.s.w181;
        this.s.w128 = this.s.w168 ^ this.s.w128;
        this.s.w128 = this.s.w84 & this.s.w128;
        this.s.w128 = this.s.w101 ^ this.s.w128;
        // Both steps read the w128 just formed; the OR into w101 must come first because the AND
        // with w121 overwrites w128.
        this.s.w101 = this.s.w121 | this.s.w128;
        this.s.w128 = this.s.w128 & this.s.w121;
        this.s.w127 = this.s.w181 ^ this.s.w127;
        this.s.w180 = this.s.w127 ^ this.s.w180;
        this.s.w166 = this.s.w180 ^ this.s.w166;
        // The w166 from the step above feeds an OR here and an AND with w121 a few steps below,
        // each XORed with w82; the AND rewrites w166 only after this OR has read it.
        this.s.w180 = this.s.w121 | this.s.w166;
        this.s.w180 = this.s.w82 ^ this.s.w180;
        // w108 receives the new value XORed into its previous content rather than being replaced,
        // so its incoming value shapes its result; w164, w41, w84, w31 and w34 are updated the
        // same way just below, whereas a plain assignment discards the prior value.
        this.s.w108 = this.s.w180 ^ this.s.w108;
        // Has to follow the w108 update, because w180 is built from the freshly updated w108 and
        // not the incoming one.
        this.s.w180 = this.s.w93 ^ this.s.w108;
        this.s.w166 = this.s.w121 & this.s.w166;
        this.s.w166 = this.s.w82 ^ this.s.w166;
        this.s.w164 = this.s.w166 ^ this.s.w164;
        // w131 ^ (w164 & w119) passes the old w119 into w131 only in lanes where w164 is 1; where
        // w164 is 0 the result is w131 alone. That value is then accumulated into w41.
        this.s.w119 = this.s.w164 & this.s.w119;
        this.s.w119 = this.s.w131 ^ this.s.w119;
        this.s.w41 = this.s.w119 ^ this.s.w41;
        this.s.w119 = this.s.w164 ^ this.s.w38;
        this.s.w131 = this.s.w38 & this.s.w164;
        this.s.w6 = this.s.w164 & ~this.s.w6;
        this.s.w6 = this.s.w173 ^ this.s.w6;
        this.s.w84 = this.s.w6 ^ this.s.w84;
        // w6 and w173 receive the same value, w38 & ~w164; w6 can take it only because the
        // previous step has already moved its earlier content into w84.
        this.s.w6 = this.s.w38 & ~this.s.w164;
        this.s.w173 = this.s.w38 & ~this.s.w164;
        this.s.w58 = this.s.w164 & ~this.s.w58;
        this.s.w58 = this.s.w172 ^ this.s.w58;
        this.s.w31 = this.s.w58 ^ this.s.w31;
        this.s.w58 = this.s.w38 & this.s.w164;
        // w83 becomes ((w83 & ~w164) ^ w172) ^ w154, using the incoming w172 and w154, since
        // neither field has been reassigned yet at this point.
        this.s.w83 = this.s.w83 & ~this.s.w164;
        this.s.w83 = this.s.w172 ^ this.s.w83;
        this.s.w83 = this.s.w83 ^ this.s.w154;
        // Folds w127, w71, w52 and w101 into an XOR chain that is accumulated into w34; the
        // updated w34 then serves as the per-lane mask for w148, w174, w64 and w139.
        this.s.w71 = this.s.w127 ^ this.s.w71;
        this.s.w52 = this.s.w71 ^ this.s.w52;
        this.s.w101 = this.s.w52 ^ this.s.w101;
        this.s.w34 = this.s.w101 ^ this.s.w34;
        // With w34 as mask, w148 becomes w68 ^ (w34 & w148): a lane with w34=0 passes the incoming
        // w68 unchanged, and w34=1 also XORs in the w148 built near the top of the method.
        this.s.w148 = this.s.w34 & this.s.w148;
        this.s.w148 = this.s.w68 ^ this.s.w148;
        this.s.w161 = this.s.w148 ^ this.s.w161;
        this.s.w174 = this.s.w34 & this.s.w174;
        this.s.w174 = this.s.w186 ^ this.s.w174;
        this.s.w7 = this.s.w174 ^ this.s.w7;
        this.s.w64 = this.s.w34 & ~this.s.w64;
        this.s.w64 = this.s.w74 ^ this.s.w64;
        this.s.w47 = this.s.w64 ^ this.s.w47;
        // Four fields start from the same w47 & w31 so that each can be changed on its own later:
        // w186, w74, w174 and w64 are each XORed with a different value further down.
        this.s.w64 = this.s.w47 & this.s.w31;
        this.s.w74 = this.s.w47 & this.s.w31;
        this.s.w174 = this.s.w47 & this.s.w31;
        this.s.w186 = this.s.w47 & this.s.w31;
        this.s.w139 = this.s.w34 & ~this.s.w139;
        this.s.w139 = this.s.w1 ^ this.s.w139;
        this.s.w21 = this.s.w139 ^ this.s.w21;
        this.s.w139 = this.s.w84 | this.s.w21;
        this.s.w128 = this.s.w52 ^ this.s.w128;
        this.s.w149 = this.s.w128 ^ this.s.w149;
        // Through this block w149 is the per-lane selector and w2 a mask applied by AND, AND-NOT
        // or OR. For instance w60 becomes (w97 ^ (w60 & w149)) & ~w2, which is 0 in every lane
        // where w2 is 1, before w114 is XORed in.
        this.s.w114 = this.s.w114 & this.s.w149;
        this.s.w114 = this.s.w171 ^ this.s.w114;
        this.s.w60 = this.s.w60 & this.s.w149;
        this.s.w60 = this.s.w97 ^ this.s.w60;
        this.s.w60 = this.s.w60 & ~this.s.w2;
        this.s.w60 = this.s.w114 ^ this.s.w60;
        this.s.w114 = this.s.w149 & ~this.s.w81;
        this.s.w114 = this.s.w175 ^ this.s.w114;
        this.s.w114 = this.s.w114 | this.s.w2;
        this.s.w175 = this.s.w149 & ~this.s.w142;
        this.s.w175 = this.s.w19 ^ this.s.w175;
        this.s.w175 = this.s.w175 | this.s.w2;
        this.s.w94 = this.s.w149 & ~this.s.w94;
        this.s.w94 = this.s.w142 ^ this.s.w94;
        this.s.w94 = this.s.w2 & this.s.w94;
        this.s.w56 = this.s.w56 & this.s.w149;
        this.s.w56 = this.s.w40 ^ this.s.w56;
        // w171 was read earlier in this block before being replaced here by w81 ^ (w149 | w171);
        // the new value is then folded into both w114 and w94.
        this.s.w171 = this.s.w149 | this.s.w171;
        this.s.w171 = this.s.w81 ^ this.s.w171;
        this.s.w114 = this.s.w171 ^ this.s.w114;
        this.s.w94 = this.s.w171 ^ this.s.w94;
        // XORing w149 in, rather than masking with it, inverts w102 in the lanes where w149 is 1
        // instead of clearing them; w19 is treated the same way further down.
        this.s.w102 = this.s.w102 ^ this.s.w149;
        this.s.w175 = this.s.w102 ^ this.s.w175;
        this.s.w167 = this.s.w149 & this.s.w167;
        this.s.w167 = this.s.w97 ^ this.s.w167;
        this.s.w167 = this.s.w167 | this.s.w2;
        this.s.w167 = this.s.w56 ^ this.s.w167;
        this.s.w56 = this.s.w19 & ~this.s.w149;
        this.s.w56 = this.s.w2 | this.s.w56;
        this.s.w97 = this.s.w149 & ~this.s.w97;
        this.s.w97 = this.s.w95 ^ this.s.w97;
        this.s.w56 = this.s.w97 ^ this.s.w56;
        this.s.w97 = this.s.w149 & ~this.s.w24;
        this.s.w97 = this.s.w72 ^ this.s.w97;
        this.s.w97 = this.s.w97 & ~this.s.w2;
        this.s.w19 = this.s.w19 ^ this.s.w149;
        this.s.w97 = this.s.w19 ^ this.s.w97;
        this.s.w136 = this.s.w149 & ~this.s.w136;
        this.s.w136 = this.s.w158 ^ this.s.w136;
        this.s.w136 = this.s.w2 | this.s.w136;
        this.s.w183 = this.s.w149 & this.s.w183;
        this.s.w183 = this.s.w185 ^ this.s.w183;
        this.s.w136 = this.s.w183 ^ this.s.w136;
        // w183 and w185 both start as w33 & ~w5; w185 is reshaped at once, while w183 keeps this
        // value until it is XORed with w91 much later.
        this.s.w183 = this.s.w33 & ~this.s.w5;
        this.s.w185 = this.s.w33 & ~this.s.w5;
        this.s.w185 = this.s.w122 ^ this.s.w185;
        this.s.w185 = this.s.w185 & ~this.s.w121;
        // With w158 = w154 | w5, w19, w72 and w122 are each set to w33 & ~w158. w122 then becomes
        // w158 ^ (w33 & ~w158), which equals w158 | w33: a lane with w158=0 and w33=1 gives 0 ^ 1
        // = 1.
        this.s.w158 = this.s.w154 | this.s.w5;
        this.s.w19 = this.s.w33 & ~this.s.w158;
        this.s.w72 = this.s.w33 & ~this.s.w158;
        this.s.w72 = this.s.w122 ^ this.s.w72;
        this.s.w122 = this.s.w33 & ~this.s.w158;
        this.s.w122 = this.s.w158 ^ this.s.w122;
        // w158 is reused for w154 & w5 once the masks above no longer need w154 | w5; w95 = w5 &
        // ~w154 is the matching AND-NOT term.
        this.s.w158 = this.s.w154 & this.s.w5;
        this.s.w95 = this.s.w5 & ~this.s.w154;
        this.s.w185 = this.s.w95 ^ this.s.w185;
        this.s.w185 = this.s.w51 | this.s.w185;
        this.s.w185 = this.s.w49 ^ this.s.w185;
        this.s.w49 = this.s.w33 & ~this.s.w95;
        this.s.w49 = this.s.w95 ^ this.s.w49;
        this.s.w49 = this.s.w121 & ~this.s.w49;
        this.s.w49 = this.s.w144 ^ this.s.w49;
        this.s.w49 = this.s.w51 | this.s.w49;
        // w5 & ~w95 equals w5 & w154 because w95 is w5 & ~w154; in a lane with w5=1 and w154=1,
        // w95 is 0, so w144 is 1.
        this.s.w144 = this.s.w5 & ~this.s.w95;
        this.s.w102 = this.s.w121 | this.s.w144;
        this.s.w91 = this.s.w144 ^ this.s.w91;
        this.s.w177 = this.s.w91 ^ this.s.w177;
        this.s.w91 = this.s.w33 & this.s.w95;
        this.s.w91 = this.s.w95 ^ this.s.w91;
        this.s.w171 = this.s.w91 & this.s.w121;
        this.s.w171 = this.s.w144 ^ this.s.w171;
        this.s.w171 = this.s.w51 | this.s.w171;
        this.s.w66 = this.s.w91 ^ this.s.w66;
        this.s.w66 = this.s.w51 | this.s.w66;
        this.s.w144 = this.s.w121 | this.s.w91;
        this.s.w144 = this.s.w138 ^ this.s.w144;
        this.s.w171 = this.s.w144 ^ this.s.w171;
        this.s.w102 = this.s.w91 ^ this.s.w102;
        this.s.w102 = this.s.w102 & ~this.s.w51;
        // w91 = w154 ^ w5 uses the incoming w154 and the w5 formed by the first XOR chain, and it
        // is not reassigned again until the very last step, even after w5 itself is updated again.
        this.s.w91 = this.s.w154 ^ this.s.w5;
        this.s.w100 = this.s.w91 ^ this.s.w100;
        this.s.w100 = this.s.w100 & ~this.s.w121;
        this.s.w100 = this.s.w122 ^ this.s.w100;
        this.s.w102 = this.s.w100 ^ this.s.w102;
        // w123 & ~(...) passes the inverted combination only in lanes where w123 is 1; with
        // w123=0, w135 receives w171 alone.
        this.s.w102 = this.s.w123 & ~this.s.w102;
        this.s.w102 = this.s.w171 ^ this.s.w102;
        this.s.w135 = this.s.w102 ^ this.s.w135;
        // From here to the update of w39, w135 and w10 are the main selectors, combined with w26,
        // masked by w34 and w105, and in the end by w2.
        this.s.w102 = this.s.w26 & this.s.w135;
        this.s.w102 = this.s.w102 & ~this.s.w34;
        this.s.w102 = this.s.w105 | this.s.w102;
        // w171 = w10 ^ w135 and w144 = w10 & ~w135 are the XOR and AND-NOT forms of one pair; both
        // are held while the following steps mix them with w26 and w34.
        this.s.w171 = this.s.w10 ^ this.s.w135;
        this.s.w100 = this.s.w26 & this.s.w171;
        this.s.w122 = this.s.w171 ^ this.s.w26;
        this.s.w144 = this.s.w10 & ~this.s.w135;
        this.s.w138 = this.s.w26 & this.s.w144;
        this.s.w138 = this.s.w10 ^ this.s.w138;
        this.s.w81 = this.s.w138 | this.s.w34;
        this.s.w81 = this.s.w10 ^ this.s.w81;
        this.s.w81 = this.s.w105 | this.s.w81;
        this.s.w142 = this.s.w26 & this.s.w144;
        this.s.w128 = this.s.w34 & ~this.s.w142;
        this.s.w128 = this.s.w10 ^ this.s.w128;
        this.s.w52 = this.s.w34 & ~this.s.w142;
        this.s.w52 = this.s.w171 ^ this.s.w52;
        this.s.w142 = this.s.w34 & this.s.w142;
        this.s.w142 = this.s.w26 ^ this.s.w142;
        this.s.w142 = this.s.w142 & ~this.s.w105;
        this.s.w142 = this.s.w52 ^ this.s.w142;
        this.s.w52 = this.s.w26 & ~this.s.w144;
        this.s.w52 = this.s.w135 ^ this.s.w52;
        this.s.w1 = this.s.w26 & ~this.s.w135;
        this.s.w1 = this.s.w135 ^ this.s.w1;
        this.s.w148 = this.s.w1 & ~this.s.w34;
        this.s.w148 = this.s.w26 ^ this.s.w148;
        this.s.w148 = this.s.w105 | this.s.w148;
        this.s.w1 = this.s.w1 & ~this.s.w34;
        // w37 is updated here, so later reads see the new value. The following steps tabulate w7
        // against it: w68 = w37 & ~(w7 & w37) equals w37 & ~w7, the same as w101, and w127 = (w7 |
        // w37) & ~w37 equals w7 & ~w37, the same as w172.
        this.s.w175 = this.s.w135 & ~this.s.w175;
        this.s.w175 = this.s.w94 ^ this.s.w175;
        this.s.w37 = this.s.w175 ^ this.s.w37;
        this.s.w175 = this.s.w7 ^ this.s.w37;
        this.s.w94 = this.s.w7 & this.s.w37;
        this.s.w68 = this.s.w37 & ~this.s.w94;
        this.s.w101 = this.s.w37 & ~this.s.w7;
        this.s.w71 = this.s.w7 | this.s.w37;
        this.s.w127 = this.s.w71 & ~this.s.w37;
        this.s.w172 = this.s.w7 & ~this.s.w37;
        this.s.w167 = this.s.w135 & ~this.s.w167;
        this.s.w167 = this.s.w114 ^ this.s.w167;
        this.s.w89 = this.s.w167 ^ this.s.w89;
        // w167 is rebuilt from scratch only after the previous step has consumed its earlier value
        // into w89.
        this.s.w167 = this.s.w135 & this.s.w10;
        this.s.w167 = this.s.w26 & this.s.w167;
        this.s.w167 = this.s.w144 ^ this.s.w167;
        this.s.w167 = this.s.w34 & this.s.w167;
        this.s.w114 = this.s.w10 | this.s.w135;
        this.s.w166 = this.s.w26 & ~this.s.w114;
        this.s.w166 = this.s.w144 ^ this.s.w166;
        this.s.w166 = this.s.w166 & ~this.s.w34;
        this.s.w144 = this.s.w114 ^ this.s.w26;
        this.s.w167 = this.s.w144 ^ this.s.w167;
        this.s.w81 = this.s.w167 ^ this.s.w81;
        this.s.w100 = this.s.w114 ^ this.s.w100;
        this.s.w100 = this.s.w100 | this.s.w34;
        this.s.w100 = this.s.w138 ^ this.s.w100;
        this.s.w60 = this.s.w135 & ~this.s.w60;
        this.s.w60 = this.s.w136 ^ this.s.w60;
        this.s.w67 = this.s.w60 ^ this.s.w67;
        // w60 is reassigned after its earlier value went into w67. It becomes w34 & ~(w26 & ~w135)
        // and is not touched again until the w167 XOR further down reads it.
        this.s.w60 = this.s.w26 & ~this.s.w135;
        this.s.w60 = this.s.w34 & ~this.s.w60;
        this.s.w136 = this.s.w26 & this.s.w135;
        this.s.w136 = this.s.w171 ^ this.s.w136;
        this.s.w136 = this.s.w136 | this.s.w34;
        this.s.w136 = this.s.w10 ^ this.s.w136;
        this.s.w136 = this.s.w136 & ~this.s.w105;
        this.s.w136 = this.s.w100 ^ this.s.w136;
        // Masking with w2 & ~w136 before XORing w81 means that lanes where w2 is 0 pass w81
        // straight into the accumulation into w134.
        this.s.w136 = this.s.w2 & ~this.s.w136;
        this.s.w136 = this.s.w81 ^ this.s.w136;
        this.s.w134 = this.s.w136 ^ this.s.w134;
        this.s.w97 = this.s.w135 & ~this.s.w97;
        this.s.w97 = this.s.w56 ^ this.s.w97;
        this.s.w15 = this.s.w97 ^ this.s.w15;
        // w97 = w135 & ~w10 replaces the value just accumulated into w15, so the next step's w135
        // & ~w97 equals w135 & w10.
        this.s.w97 = this.s.w135 & ~this.s.w10;
        this.s.w56 = this.s.w135 & ~this.s.w97;
        this.s.w56 = this.s.w34 & ~this.s.w56;
        this.s.w56 = this.s.w105 | this.s.w56;
        this.s.w56 = this.s.w128 ^ this.s.w56;
        this.s.w56 = this.s.w2 & ~this.s.w56;
        this.s.w1 = this.s.w97 ^ this.s.w1;
        this.s.w1 = this.s.w105 | this.s.w1;
        this.s.w1 = this.s.w166 ^ this.s.w1;
        this.s.w1 = this.s.w2 & this.s.w1;
        this.s.w1 = this.s.w142 ^ this.s.w1;
        // w39 is accumulated, then joins w31, w47 and w89 as selectors for the next block; w1 is
        // reused for w39 & w31 because its earlier value has just gone into that accumulation.
        this.s.w39 = this.s.w1 ^ this.s.w39;
        this.s.w1 = this.s.w39 & this.s.w31;
        this.s.w142 = this.s.w47 & this.s.w1;
        this.s.w142 = this.s.w39 ^ this.s.w142;
        this.s.w142 = this.s.w89 & ~this.s.w142;
        this.s.w166 = this.s.w47 & this.s.w1;
        this.s.w128 = this.s.w47 & ~this.s.w39;
        this.s.w128 = this.s.w31 ^ this.s.w128;
        this.s.w128 = this.s.w128 | this.s.w89;
        this.s.w136 = this.s.w39 & this.s.w7;
        this.s.w81 = this.s.w7 & ~this.s.w136;
        this.s.w186 = this.s.w39 ^ this.s.w186;
        this.s.w100 = this.s.w47 & ~this.s.w39;
        this.s.w171 = this.s.w39 & ~this.s.w7;
        // w167 = w31 ^ w39 is shared by several masks with w47 and by the updates of w74 and w178,
        // and is kept until it is reassigned from w26 & w97.
        this.s.w167 = this.s.w31 ^ this.s.w39;
        this.s.w144 = this.s.w47 & ~this.s.w167;
        this.s.w144 = this.s.w31 ^ this.s.w144;
        this.s.w144 = this.s.w89 & this.s.w144;
        this.s.w144 = this.s.w39 ^ this.s.w144;
        this.s.w82 = this.s.w47 & ~this.s.w167;
        this.s.w82 = this.s.w1 ^ this.s.w82;
        this.s.w82 = this.s.w82 & ~this.s.w89;
        this.s.w181 = this.s.w47 & this.s.w167;
        this.s.w168 = this.s.w47 & this.s.w167;
        this.s.w74 = this.s.w167 ^ this.s.w74;
        this.s.w74 = this.s.w74 & ~this.s.w89;
        this.s.w165 = this.s.w47 & ~this.s.w167;
        this.s.w176 = this.s.w39 & this.s.w15;
        // w182 = w31 | w39 is read into w100 first; it is then turned into w47 & ~(w31 | w39),
        // which in a lane with w47=1 is 1 only when both w31 and w39 are 0.
        this.s.w182 = this.s.w31 | this.s.w39;
        this.s.w100 = this.s.w182 ^ this.s.w100;
        this.s.w111 = this.s.w100 | this.s.w89;
        this.s.w111 = this.s.w168 ^ this.s.w111;
        this.s.w142 = this.s.w100 ^ this.s.w142;
        this.s.w182 = this.s.w47 & ~this.s.w182;
        this.s.w182 = this.s.w1 ^ this.s.w182;
        this.s.w74 = this.s.w182 ^ this.s.w74;
        this.s.w182 = this.s.w89 & this.s.w182;
        // w1 is free for reuse here because its w39 & w31 value was last read in the w182 update
        // just above.
        this.s.w1 = this.s.w7 & ~this.s.w39;
        this.s.w100 = this.s.w31 & ~this.s.w39;
        this.s.w181 = this.s.w100 ^ this.s.w181;
        this.s.w128 = this.s.w181 ^ this.s.w128;
        this.s.w181 = this.s.w100 | this.s.w89;
        this.s.w178 = this.s.w47 & ~this.s.w100;
        this.s.w174 = this.s.w100 ^ this.s.w174;
        this.s.w99 = this.s.w174 & ~this.s.w89;
        this.s.w99 = this.s.w186 ^ this.s.w99;
        this.s.w174 = this.s.w174 & ~this.s.w89;
        this.s.w174 = this.s.w31 ^ this.s.w174;
        // w100 was w31 & ~w39, so OR-ing w39 back in gives w31 | w39: a lane with w31=0 and w39=1
        // gives 0 | 1 = 1.
        this.s.w100 = this.s.w100 | this.s.w39;
        this.s.w163 = this.s.w47 & this.s.w100;
        this.s.w163 = this.s.w163 & ~this.s.w89;
        this.s.w165 = this.s.w100 ^ this.s.w165;
        this.s.w165 = this.s.w89 & this.s.w165;
        this.s.w165 = this.s.w168 ^ this.s.w165;
        this.s.w168 = this.s.w47 & this.s.w100;
        this.s.w168 = this.s.w100 ^ this.s.w168;
        this.s.w168 = this.s.w168 & ~this.s.w89;
        this.s.w168 = this.s.w186 ^ this.s.w168;
        // (w39 | w7) & ~w7 reduces to w39 & ~w7, which is then OR-ed with w15 into w113.
        this.s.w186 = this.s.w39 | this.s.w7;
        this.s.w100 = this.s.w186 & ~this.s.w7;
        this.s.w113 = this.s.w15 | this.s.w100;
        this.s.w155 = this.s.w39 & ~this.s.w31;
        this.s.w166 = this.s.w155 ^ this.s.w166;
        this.s.w182 = this.s.w166 ^ this.s.w182;
        this.s.w166 = this.s.w166 & ~this.s.w89;
        this.s.w166 = this.s.w39 ^ this.s.w166;
        this.s.w178 = this.s.w155 ^ this.s.w178;
        this.s.w181 = this.s.w178 ^ this.s.w181;
        this.s.w178 = this.s.w47 & this.s.w155;
        this.s.w178 = this.s.w167 ^ this.s.w178;
        this.s.w163 = this.s.w178 ^ this.s.w163;
        this.s.w64 = this.s.w155 ^ this.s.w64;
        this.s.w178 = this.s.w64 & ~this.s.w89;
        this.s.w178 = this.s.w155 ^ this.s.w178;
        this.s.w64 = this.s.w64 & ~this.s.w89;
        this.s.w64 = this.s.w47 ^ this.s.w64;
        // w155 is reused for w39 ^ w7 after its w39 & ~w31 value was folded into w166, w178 and
        // w64.
        this.s.w155 = this.s.w39 ^ this.s.w7;
        // w97 still holds w135 & ~w10 here; this block combines it with w26, w34, w105 and w2 to
        // form the value accumulated into w45.
        this.s.w167 = this.s.w26 & this.s.w97;
        this.s.w60 = this.s.w167 ^ this.s.w60;
        this.s.w60 = this.s.w60 & ~this.s.w105;
        this.s.w167 = this.s.w34 & ~this.s.w97;
        this.s.w167 = this.s.w122 ^ this.s.w167;
        this.s.w60 = this.s.w167 ^ this.s.w60;
        this.s.w56 = this.s.w60 ^ this.s.w56;
        // w56 is updated twice in a row, first with the new w60 and then with w33, so both
        // contribute to the w56 that the following masks read.
        this.s.w56 = this.s.w56 ^ this.s.w33;
        this.s.w97 = this.s.w26 & ~this.s.w97;
        this.s.w97 = this.s.w114 ^ this.s.w97;
        this.s.w114 = this.s.w34 & ~this.s.w97;
        this.s.w114 = this.s.w52 ^ this.s.w114;
        this.s.w148 = this.s.w114 ^ this.s.w148;
        this.s.w148 = this.s.w2 & ~this.s.w148;
        this.s.w97 = this.s.w34 & this.s.w97;
        this.s.w97 = this.s.w138 ^ this.s.w97;
        this.s.w102 = this.s.w97 ^ this.s.w102;
        this.s.w148 = this.s.w102 ^ this.s.w148;
        // After w45 is accumulated, w148 and w102 both take w7 & w45 as fresh starting points,
        // since their previous values have just been consumed.
        this.s.w45 = this.s.w148 ^ this.s.w45;
        this.s.w148 = this.s.w7 & this.s.w45;
        this.s.w102 = this.s.w7 & this.s.w45;
        this.s.w127 = this.s.w45 & ~this.s.w127;
        this.s.w19 = this.s.w91 ^ this.s.w19;
        this.s.w184 = this.s.w19 ^ this.s.w184;
        this.s.w183 = this.s.w91 ^ this.s.w183;
        this.s.w44 = this.s.w183 ^ this.s.w44;
        this.s.w49 = this.s.w44 ^ this.s.w49;
        this.s.w44 = this.s.w33 & ~this.s.w91;
        this.s.w44 = this.s.w154 ^ this.s.w44;
        this.s.w44 = this.s.w44 & ~this.s.w51;
        this.s.w44 = this.s.w72 ^ this.s.w44;
        this.s.w44 = this.s.w123 & ~this.s.w44;
        this.s.w44 = this.s.w49 ^ this.s.w44;
        this.s.w20 = this.s.w44 ^ this.s.w20;
        // (w4 | w20) & ~w4 reduces to w20 & ~w4: a lane with w4=0 and w20=1 gives 1, and any lane
        // with w4=1 gives 0.
        this.s.w44 = this.s.w4 | this.s.w20;
        this.s.w44 = this.s.w44 & ~this.s.w4;
        // w49, w72, w154 and w183 all start as w36 | w44 and are then modified separately, so each
        // needs its own copy.
        this.s.w49 = this.s.w36 | this.s.w44;
        this.s.w49 = this.s.w4 ^ this.s.w49;
        this.s.w72 = this.s.w36 | this.s.w44;
        this.s.w154 = this.s.w36 | this.s.w44;
        this.s.w183 = this.s.w36 | this.s.w44;
        this.s.w19 = this.s.w4 & ~this.s.w20;
        this.s.w19 = this.s.w19 & ~this.s.w36;
        this.s.w19 = this.s.w44 ^ this.s.w19;
        this.s.w19 = this.s.w140 & ~this.s.w19;
        this.s.w44 = this.s.w20 & this.s.w4;
        this.s.w97 = this.s.w4 & ~this.s.w44;
        this.s.w138 = this.s.w36 | this.s.w97;
        this.s.w138 = this.s.w44 ^ this.s.w138;
        this.s.w44 = this.s.w20 & ~this.s.w4;
        this.s.w72 = this.s.w44 ^ this.s.w72;
        this.s.w72 = this.s.w140 & ~this.s.w72;
        this.s.w114 = this.s.w44 & ~this.s.w36;
        this.s.w114 = this.s.w140 & ~this.s.w114;
        this.s.w44 = this.s.w44 & ~this.s.w36;
        this.s.w44 = this.s.w97 ^ this.s.w44;
        this.s.w72 = this.s.w44 ^ this.s.w72;
        this.s.w114 = this.s.w44 ^ this.s.w114;
        this.s.w44 = this.s.w140 & this.s.w20;
        this.s.w97 = this.s.w20 ^ this.s.w4;
        this.s.w154 = this.s.w97 ^ this.s.w154;
        this.s.w44 = this.s.w154 ^ this.s.w44;
        this.s.w154 = this.s.w140 & this.s.w97;
        this.s.w154 = this.s.w49 ^ this.s.w154;
        this.s.w154 = this.s.w154 & this.s.w12;
        this.s.w49 = this.s.w36 | this.s.w97;
        this.s.w49 = this.s.w20 ^ this.s.w49;
        this.s.w19 = this.s.w49 ^ this.s.w19;
        this.s.w154 = this.s.w19 ^ this.s.w154;
        // Both steps read the same w154; the AND with ~w154 into w19 must come first because the
        // next step clears the w124 lanes from w154 itself.
        this.s.w19 = this.s.w124 & ~this.s.w154;
        this.s.w154 = this.s.w154 & ~this.s.w124;
        this.s.w49 = this.s.w36 | this.s.w97;
        this.s.w49 = this.s.w4 ^ this.s.w49;
        this.s.w52 = this.s.w140 & ~this.s.w49;
        this.s.w52 = this.s.w183 ^ this.s.w52;
        this.s.w52 = this.s.w12 & this.s.w52;
        this.s.w52 = this.s.w72 ^ this.s.w52;
        this.s.w19 = this.s.w52 ^ this.s.w19;
        // After w63 is accumulated, it selects between pairs in the form x ^ (w63 & y) or x ^ (w63
        // & ~y); for example w178 becomes w166 ^ (w63 & w178), which is just w166 in lanes where
        // w63 is 0.
        this.s.w63 = this.s.w19 ^ this.s.w63;
        this.s.w178 = this.s.w63 & this.s.w178;
        this.s.w178 = this.s.w166 ^ this.s.w178;
        this.s.w142 = this.s.w63 & this.s.w142;
        this.s.w142 = this.s.w181 ^ this.s.w142;
        this.s.w99 = this.s.w63 & ~this.s.w99;
        this.s.w99 = this.s.w168 ^ this.s.w99;
        this.s.w174 = this.s.w63 & ~this.s.w174;
        this.s.w174 = this.s.w163 ^ this.s.w174;
        this.s.w82 = this.s.w63 & ~this.s.w82;
        this.s.w82 = this.s.w74 ^ this.s.w82;
        this.s.w111 = this.s.w63 & this.s.w111;
        this.s.w111 = this.s.w165 ^ this.s.w111;
        this.s.w182 = this.s.w63 & ~this.s.w182;
        this.s.w182 = this.s.w128 ^ this.s.w182;
        this.s.w64 = this.s.w63 & this.s.w64;
        this.s.w64 = this.s.w144 ^ this.s.w64;
        this.s.w154 = this.s.w52 ^ this.s.w154;
        this.s.w53 = this.s.w154 ^ this.s.w53;
        this.s.w49 = this.s.w140 & ~this.s.w49;
        this.s.w49 = this.s.w4 ^ this.s.w49;
        this.s.w49 = this.s.w12 & ~this.s.w49;
        this.s.w49 = this.s.w44 ^ this.s.w49;
        this.s.w97 = this.s.w140 & this.s.w97;
        this.s.w97 = this.s.w138 ^ this.s.w97;
        this.s.w97 = this.s.w12 & this.s.w97;
        this.s.w97 = this.s.w114 ^ this.s.w97;
        this.s.w114 = this.s.w124 & ~this.s.w97;
        this.s.w114 = this.s.w49 ^ this.s.w114;
        // After w11 is accumulated, w41 ^ (w11 & ~w41) reduces to w41 | w11: a lane with w41=0 and
        // w11=1 gives 0 ^ 1 = 1.
        this.s.w11 = this.s.w114 ^ this.s.w11;
        this.s.w114 = this.s.w11 & ~this.s.w41;
        this.s.w114 = this.s.w41 ^ this.s.w114;
        this.s.w138 = this.s.w11 & this.s.w41;
        // w41 ^ (w11 & w41) reduces to w41 & ~w11, which is masked with ~w134 once into w154 and
        // once in place.
        this.s.w44 = this.s.w11 & this.s.w41;
        this.s.w44 = this.s.w41 ^ this.s.w44;
        this.s.w154 = this.s.w44 & ~this.s.w134;
        this.s.w154 = this.s.w138 ^ this.s.w154;
        this.s.w44 = this.s.w44 & ~this.s.w134;
        this.s.w138 = this.s.w11 & ~this.s.w41;
        this.s.w97 = this.s.w97 & ~this.s.w124;
        this.s.w97 = this.s.w49 ^ this.s.w97;
        // This XOR with w123 is the last change to w97 before it becomes a selector against w83
        // for the block below.
        this.s.w97 = this.s.w97 ^ this.s.w123;
        // w49 = w97 & ~w83, so w49 | w83 equals w97 | w83, the same value w144 gets next; w181 =
        // w83 & ~(w83 & ~w97) likewise reduces to w83 & w97.
        this.s.w49 = this.s.w97 & ~this.s.w83;
        this.s.w52 = this.s.w49 | this.s.w83;
        this.s.w144 = this.s.w97 | this.s.w83;
        this.s.w128 = this.s.w67 | this.s.w144;
        this.s.w165 = this.s.w67 | this.s.w144;
        this.s.w74 = this.s.w97 ^ this.s.w83;
        this.s.w163 = this.s.w83 & this.s.w97;
        this.s.w168 = this.s.w83 & ~this.s.w97;
        this.s.w165 = this.s.w168 ^ this.s.w165;
        this.s.w181 = this.s.w83 & ~this.s.w168;
        this.s.w166 = this.s.w33 & this.s.w91;
        this.s.w166 = this.s.w158 ^ this.s.w166;
        this.s.w125 = this.s.w166 ^ this.s.w125;
        this.s.w125 = this.s.w125 & ~this.s.w51;
        this.s.w125 = this.s.w184 ^ this.s.w125;
        this.s.w125 = this.s.w123 & this.s.w125;
        this.s.w125 = this.s.w185 ^ this.s.w125;
        // After w132 is accumulated, the following block uses it as the main selector, with w30,
        // w38, w36 and w187 as masks.
        this.s.w132 = this.s.w125 ^ this.s.w132;
        // Reads the incoming w0, which is only reassigned much further down as w27 ^ (w132 & ~w0).
        this.s.w125 = this.s.w0 ^ this.s.w132;
        this.s.w185 = this.s.w36 | this.s.w132;
        this.s.w184 = this.s.w132 & ~this.s.w48;
        this.s.w184 = this.s.w141 ^ this.s.w184;
        this.s.w184 = this.s.w30 | this.s.w184;
        this.s.w166 = this.s.w104 & ~this.s.w132;
        this.s.w166 = this.s.w187 ^ this.s.w166;
        this.s.w166 = this.s.w30 | this.s.w166;
        this.s.w156 = this.s.w132 & ~this.s.w156;
        this.s.w156 = this.s.w3 ^ this.s.w156;
        this.s.w184 = this.s.w156 ^ this.s.w184;
        this.s.w156 = this.s.w132 & this.s.w14;
        this.s.w156 = this.s.w18 ^ this.s.w156;
        this.s.w156 = this.s.w30 | this.s.w156;
        this.s.w156 = this.s.w125 ^ this.s.w156;
        this.s.w141 = this.s.w132 & ~this.s.w141;
        this.s.w141 = this.s.w48 ^ this.s.w141;
        this.s.w141 = this.s.w30 | this.s.w141;
        this.s.w48 = this.s.w132 & this.s.w104;
        this.s.w48 = this.s.w104 ^ this.s.w48;
        this.s.w125 = this.s.w48 & ~this.s.w30;
        this.s.w125 = this.s.w48 ^ this.s.w125;
        this.s.w125 = this.s.w125 | this.s.w38;
        // w48 is reused for w132 & ~w93 only after its earlier w104 & ~w132 value has been
        // consumed into w125.
        this.s.w48 = this.s.w132 & ~this.s.w93;
        this.s.w18 = this.s.w108 & this.s.w48;
        this.s.w3 = this.s.w48 ^ this.s.w108;
        this.s.w3 = this.s.w3 & this.s.w36;
        this.s.w3 = this.s.w3 & ~this.s.w187;
        this.s.w158 = this.s.w48 & this.s.w36;
        this.s.w162 = this.s.w132 & ~this.s.w162;
        this.s.w162 = this.s.w137 ^ this.s.w162;
        this.s.w17 = this.s.w162 ^ this.s.w17;
        this.s.w125 = this.s.w17 ^ this.s.w125;
        // After w112 is accumulated, w125 = w41 ^ w112 and the following steps tabulate w11, w41
        // and w112 under the w134 mask.
        this.s.w112 = this.s.w125 ^ this.s.w112;
        this.s.w125 = this.s.w41 ^ this.s.w112;
        this.s.w17 = this.s.w125 ^ this.s.w11;
        this.s.w17 = this.s.w17 | this.s.w134;
        this.s.w162 = this.s.w11 & ~this.s.w125;
        this.s.w137 = this.s.w11 & ~this.s.w125;
        this.s.w137 = this.s.w125 ^ this.s.w137;
        this.s.w137 = this.s.w137 | this.s.w134;
        this.s.w19 = this.s.w112 & ~this.s.w41;
        this.s.w138 = this.s.w19 ^ this.s.w138;
        this.s.w138 = this.s.w134 & this.s.w138;
        this.s.w138 = this.s.w114 ^ this.s.w138;
        this.s.w72 = this.s.w112 & ~this.s.w19;
        this.s.w72 = this.s.w11 & ~this.s.w72;
        this.s.w72 = this.s.w19 ^ this.s.w72;
        this.s.w72 = this.s.w72 | this.s.w134;
        this.s.w183 = this.s.w11 & this.s.w19;
        this.s.w183 = this.s.w183 & ~this.s.w134;
        this.s.w60 = this.s.w19 & ~this.s.w134;
        this.s.w60 = this.s.w11 ^ this.s.w60;
        this.s.w167 = this.s.w19 ^ this.s.w11;
        this.s.w122 = this.s.w167 | this.s.w134;
        this.s.w122 = this.s.w114 ^ this.s.w122;
        this.s.w114 = this.s.w11 & ~this.s.w19;
        this.s.w114 = this.s.w125 ^ this.s.w114;
        this.s.w125 = this.s.w114 | this.s.w134;
        this.s.w114 = this.s.w114 ^ this.s.w134;
        this.s.w8 = this.s.w41 & ~this.s.w112;
        this.s.w162 = this.s.w8 ^ this.s.w162;
        this.s.w44 = this.s.w162 ^ this.s.w44;
        // w8 is w41 & ~w112 here, so w112 | w8 equals w112 | w41; w19 later receives the same OR
        // for the same reason.
        this.s.w162 = this.s.w112 | this.s.w8;
        this.s.w85 = this.s.w11 & this.s.w162;
        this.s.w85 = this.s.w8 ^ this.s.w85;
        this.s.w179 = this.s.w134 & this.s.w162;
        this.s.w179 = this.s.w167 ^ this.s.w179;
        this.s.w167 = this.s.w11 & this.s.w162;
        this.s.w167 = this.s.w19 ^ this.s.w167;
        this.s.w167 = this.s.w167 ^ this.s.w134;
        this.s.w160 = this.s.w11 & this.s.w162;
        this.s.w160 = this.s.w112 ^ this.s.w160;
        this.s.w160 = this.s.w160 | this.s.w134;
        this.s.w8 = this.s.w11 & this.s.w8;
        this.s.w8 = this.s.w19 ^ this.s.w8;
        this.s.w160 = this.s.w8 ^ this.s.w160;
        this.s.w8 = this.s.w11 & this.s.w112;
        this.s.w72 = this.s.w8 ^ this.s.w72;
        this.s.w8 = this.s.w11 & this.s.w112;
        this.s.w19 = this.s.w41 & this.s.w112;
        this.s.w8 = this.s.w19 ^ this.s.w8;
        this.s.w137 = this.s.w8 ^ this.s.w137;
        this.s.w19 = this.s.w19 ^ this.s.w11;
        this.s.w125 = this.s.w19 ^ this.s.w125;
        this.s.w19 = this.s.w112 | this.s.w41;
        this.s.w19 = this.s.w11 & ~this.s.w19;
        this.s.w19 = this.s.w162 ^ this.s.w19;
        this.s.w19 = this.s.w19 & ~this.s.w134;
        this.s.w19 = this.s.w85 ^ this.s.w19;
        this.s.w96 = this.s.w132 & ~this.s.w96;
        this.s.w96 = this.s.w98 ^ this.s.w96;
        this.s.w96 = this.s.w96 & ~this.s.w30;
        this.s.w98 = this.s.w93 ^ this.s.w132;
        this.s.w158 = this.s.w98 ^ this.s.w158;
        this.s.w158 = this.s.w187 | this.s.w158;
        this.s.w85 = this.s.w108 & this.s.w132;
        this.s.w162 = this.s.w93 & this.s.w132;
        this.s.w85 = this.s.w162 ^ this.s.w85;
        this.s.w85 = this.s.w36 | this.s.w85;
        this.s.w8 = this.s.w108 & ~this.s.w162;
        this.s.w8 = this.s.w162 ^ this.s.w8;
        this.s.w8 = this.s.w8 & ~this.s.w187;
        this.s.w153 = this.s.w108 & ~this.s.w162;
        this.s.w153 = this.s.w48 ^ this.s.w153;
        this.s.w153 = this.s.w153 & ~this.s.w36;
        this.s.w133 = this.s.w108 & ~this.s.w162;
        this.s.w133 = this.s.w132 ^ this.s.w133;
        this.s.w153 = this.s.w133 ^ this.s.w153;
        this.s.w3 = this.s.w153 ^ this.s.w3;
        this.s.w3 = this.s.w140 | this.s.w3;
        this.s.w153 = this.s.w108 & this.s.w162;
        this.s.w153 = this.s.w48 ^ this.s.w153;
        this.s.w153 = this.s.w153 & ~this.s.w36;
        this.s.w133 = this.s.w132 & ~this.s.w162;
        this.s.w133 = this.s.w108 & ~this.s.w133;
        this.s.w150 = this.s.w108 & this.s.w162;
        this.s.w150 = this.s.w36 | this.s.w150;
        this.s.w150 = this.s.w98 ^ this.s.w150;
        this.s.w8 = this.s.w150 ^ this.s.w8;
        this.s.w3 = this.s.w8 ^ this.s.w3;
        // After w117 is accumulated, it selects between pairs below, with w67 applied as an OR
        // mask and w161 as an AND mask.
        this.s.w117 = this.s.w3 ^ this.s.w117;
        this.s.w52 = this.s.w117 & this.s.w52;
        this.s.w52 = this.s.w168 ^ this.s.w52;
        this.s.w52 = this.s.w67 | this.s.w52;
        // w168 is still w83 & ~w97, so w168 ^ (w117 & ~w168) equals w168 | w117, which is then
        // OR-ed with w67 into w8.
        this.s.w3 = this.s.w117 & ~this.s.w168;
        this.s.w3 = this.s.w168 ^ this.s.w3;
        this.s.w8 = this.s.w67 | this.s.w3;
        this.s.w150 = this.s.w117 & ~this.s.w168;
        this.s.w98 = this.s.w117 & this.s.w168;
        this.s.w98 = this.s.w83 ^ this.s.w98;
        this.s.w72 = this.s.w117 & this.s.w72;
        this.s.w72 = this.s.w125 ^ this.s.w72;
        this.s.w125 = this.s.w117 & this.s.w97;
        this.s.w125 = this.s.w74 ^ this.s.w125;
        this.s.w146 = this.s.w67 | this.s.w125;
        this.s.w126 = this.s.w67 | this.s.w125;
        this.s.w65 = this.s.w117 & this.s.w74;
        this.s.w128 = this.s.w65 ^ this.s.w128;
        this.s.w65 = this.s.w117 & this.s.w49;
        this.s.w143 = this.s.w117 & this.s.w97;
        this.s.w143 = this.s.w143 & ~this.s.w67;
        this.s.w143 = this.s.w98 ^ this.s.w143;
        this.s.w17 = this.s.w117 & ~this.s.w17;
        this.s.w17 = this.s.w60 ^ this.s.w17;
        this.s.w17 = this.s.w161 & this.s.w17;
        this.s.w49 = this.s.w49 ^ this.s.w117;
        this.s.w49 = this.s.w67 | this.s.w49;
        this.s.w49 = this.s.w3 ^ this.s.w49;
        // w168 ^ (w117 & w168) reduces to w168 & ~w117: a lane with w168=1 and w117=1 gives 1 ^ 1
        // = 0.
        this.s.w3 = this.s.w117 & this.s.w168;
        this.s.w3 = this.s.w168 ^ this.s.w3;
        this.s.w3 = this.s.w3 & ~this.s.w67;
        this.s.w60 = this.s.w67 & ~this.s.w117;
        this.s.w168 = this.s.w117 & this.s.w168;
        this.s.w168 = this.s.w97 ^ this.s.w168;
        this.s.w168 = this.s.w67 | this.s.w168;
        this.s.w98 = this.s.w117 & ~this.s.w97;
        this.s.w98 = this.s.w83 ^ this.s.w98;
        this.s.w90 = this.s.w98 & this.s.w67;
        this.s.w90 = this.s.w125 ^ this.s.w90;
        this.s.w126 = this.s.w98 ^ this.s.w126;
        this.s.w163 = this.s.w117 & this.s.w163;
        this.s.w163 = this.s.w144 ^ this.s.w163;
        this.s.w146 = this.s.w163 ^ this.s.w146;
        this.s.w163 = this.s.w117 & ~this.s.w83;
        this.s.w163 = this.s.w97 ^ this.s.w163;
        this.s.w168 = this.s.w163 ^ this.s.w168;
        this.s.w160 = this.s.w117 & ~this.s.w160;
        this.s.w160 = this.s.w19 ^ this.s.w160;
        this.s.w163 = this.s.w117 & ~this.s.w97;
        this.s.w163 = this.s.w144 ^ this.s.w163;
        this.s.w183 = this.s.w117 & ~this.s.w183;
        this.s.w183 = this.s.w114 ^ this.s.w183;
        this.s.w17 = this.s.w183 ^ this.s.w17;
        this.s.w14 = this.s.w17 ^ this.s.w14;
        this.s.w17 = this.s.w117 & ~this.s.w74;
        this.s.w17 = this.s.w181 ^ this.s.w17;
        this.s.w17 = this.s.w67 | this.s.w17;
        this.s.w17 = this.s.w163 ^ this.s.w17;
        this.s.w163 = this.s.w117 & this.s.w97;
        this.s.w163 = this.s.w97 ^ this.s.w163;
        this.s.w8 = this.s.w163 ^ this.s.w8;
        this.s.w167 = this.s.w167 | this.s.w117;
        this.s.w167 = this.s.w19 ^ this.s.w167;
        this.s.w137 = this.s.w117 & ~this.s.w137;
        this.s.w137 = this.s.w138 ^ this.s.w137;
        this.s.w137 = this.s.w137 & this.s.w161;
        this.s.w137 = this.s.w72 ^ this.s.w137;
        // w105 was a mask in earlier blocks; it receives this XOR only after every one of those
        // reads.
        this.s.w105 = this.s.w137 ^ this.s.w105;
        this.s.w44 = this.s.w117 & this.s.w44;
        this.s.w44 = this.s.w154 ^ this.s.w44;
        this.s.w44 = this.s.w161 & ~this.s.w44;
        this.s.w44 = this.s.w160 ^ this.s.w44;
        // Both the XORed value in w44 and its bitwise complement in w160 are kept; the same
        // value-and-complement pairs are formed for w122 and w167, w124 and w174, w64 and w82, and
        // w86 and w178.
        this.s.w44 = this.s.w44 ^ this.s.w76;
        this.s.w160 = ~this.s.w44;
        this.s.w122 = this.s.w117 & ~this.s.w122;
        this.s.w122 = this.s.w179 ^ this.s.w122;
        this.s.w122 = this.s.w161 & ~this.s.w122;
        this.s.w122 = this.s.w167 ^ this.s.w122;
        this.s.w122 = this.s.w122 ^ this.s.w36;
        this.s.w167 = ~this.s.w122;
        this.s.w74 = this.s.w74 ^ this.s.w117;
        this.s.w52 = this.s.w74 ^ this.s.w52;
        this.s.w147 = this.s.w132 & this.s.w147;
        this.s.w147 = this.s.w187 ^ this.s.w147;
        this.s.w141 = this.s.w147 ^ this.s.w141;
        this.s.w141 = this.s.w38 | this.s.w141;
        this.s.w147 = this.s.w108 & this.s.w132;
        this.s.w147 = this.s.w132 ^ this.s.w147;
        this.s.w147 = this.s.w147 & ~this.s.w36;
        this.s.w147 = this.s.w93 ^ this.s.w147;
        this.s.w147 = this.s.w187 | this.s.w147;
        this.s.w74 = this.s.w108 & ~this.s.w132;
        this.s.w74 = this.s.w74 & ~this.s.w36;
        this.s.w0 = this.s.w132 & ~this.s.w0;
        this.s.w0 = this.s.w27 ^ this.s.w0;
        this.s.w166 = this.s.w0 ^ this.s.w166;
        this.s.w141 = this.s.w166 ^ this.s.w141;
        // Before this point every read of w51 used its incoming value; from here the accumulated
        // value is used, starting with w51 & ~w56.
        this.s.w51 = this.s.w141 ^ this.s.w51;
        this.s.w141 = this.s.w51 & ~this.s.w56;
        this.s.w166 = this.s.w51 & ~this.s.w56;
        this.s.w73 = this.s.w132 & ~this.s.w73;
        this.s.w73 = this.s.w104 ^ this.s.w73;
        this.s.w73 = this.s.w73 & ~this.s.w30;
        this.s.w130 = this.s.w132 & ~this.s.w130;
        this.s.w130 = this.s.w57 ^ this.s.w130;
        this.s.w96 = this.s.w130 ^ this.s.w96;
        this.s.w96 = this.s.w96 & ~this.s.w38;
        this.s.w96 = this.s.w184 ^ this.s.w96;
        // After w55 is accumulated, it selects between the pairs built from w63 above, and each
        // result goes into w124, w64, w86 or w10.
        this.s.w55 = this.s.w96 ^ this.s.w55;
        this.s.w174 = this.s.w55 & ~this.s.w174;
        this.s.w174 = this.s.w182 ^ this.s.w174;
        this.s.w124 = this.s.w174 ^ this.s.w124;
        this.s.w174 = ~this.s.w124;
        this.s.w64 = this.s.w55 & this.s.w64;
        this.s.w64 = this.s.w82 ^ this.s.w64;
        this.s.w64 = this.s.w64 ^ this.s.w187;
        this.s.w82 = ~this.s.w64;
        this.s.w178 = this.s.w55 & ~this.s.w178;
        this.s.w178 = this.s.w111 ^ this.s.w178;
        this.s.w86 = this.s.w178 ^ this.s.w86;
        this.s.w178 = ~this.s.w86;
        this.s.w99 = this.s.w55 & this.s.w99;
        this.s.w99 = this.s.w142 ^ this.s.w99;
        this.s.w10 = this.s.w99 ^ this.s.w10;
        // w99 is first w132 ^ w108, consumed into w85, and then reused for w93 | w132, which the
        // later steps of this block and the final w99 update read.
        this.s.w99 = this.s.w132 ^ this.s.w108;
        this.s.w85 = this.s.w99 ^ this.s.w85;
        this.s.w99 = this.s.w93 | this.s.w132;
        this.s.w142 = this.s.w108 & ~this.s.w99;
        this.s.w142 = this.s.w162 ^ this.s.w142;
        this.s.w162 = this.s.w108 & this.s.w99;
        this.s.w162 = this.s.w99 ^ this.s.w162;
        this.s.w162 = this.s.w36 | this.s.w162;
        this.s.w162 = this.s.w142 ^ this.s.w162;
        this.s.w18 = this.s.w99 ^ this.s.w18;
        this.s.w18 = this.s.w18 & ~this.s.w187;
        this.s.w18 = this.s.w162 ^ this.s.w18;
        this.s.w162 = this.s.w108 & ~this.s.w99;
        this.s.w162 = this.s.w93 ^ this.s.w162;
        this.s.w162 = this.s.w162 & ~this.s.w36;
        this.s.w162 = this.s.w180 ^ this.s.w162;
        this.s.w158 = this.s.w162 ^ this.s.w158;
        this.s.w162 = this.s.w108 & ~this.s.w99;
        this.s.w162 = this.s.w48 ^ this.s.w162;
        this.s.w162 = this.s.w162 & this.s.w36;
        this.s.w162 = this.s.w93 ^ this.s.w162;
        this.s.w147 = this.s.w162 ^ this.s.w147;
        this.s.w147 = this.s.w147 | this.s.w140;
        this.s.w147 = this.s.w18 ^ this.s.w147;
        // This is the second accumulation into w5 in this method, so the steps that follow see a
        // w5 different from the one w91 was built from earlier.
        this.s.w5 = this.s.w147 ^ this.s.w5;
        this.s.w147 = this.s.w5 & ~this.s.w84;
        this.s.w18 = this.s.w5 & ~this.s.w56;
        // w18 is w5 & ~w56, so w5 & ~w18 reduces to w5 & w56, which is then masked out of w51 into
        // w162.
        this.s.w162 = this.s.w5 & ~this.s.w18;
        this.s.w162 = this.s.w51 & ~this.s.w162;
        this.s.w166 = this.s.w18 ^ this.s.w166;
        this.s.w48 = this.s.w18 ^ this.s.w51;
        this.s.w180 = this.s.w51 & this.s.w18;
        this.s.w142 = this.s.w51 & this.s.w18;
        this.s.w111 = this.s.w5 & ~this.s.w84;
        this.s.w111 = this.s.w21 ^ this.s.w111;
        this.s.w182 = this.s.w5 & ~this.s.w21;
        this.s.w96 = this.s.w5 ^ this.s.w21;
        this.s.w184 = this.s.w84 | this.s.w96;
        this.s.w130 = this.s.w96 & ~this.s.w84;
        this.s.w57 = this.s.w84 | this.s.w96;
        this.s.w104 = this.s.w96 & ~this.s.w84;
        this.s.w0 = this.s.w51 & this.s.w5;
        this.s.w179 = this.s.w51 & ~this.s.w5;
        this.s.w154 = this.s.w84 | this.s.w5;
        this.s.w154 = this.s.w96 ^ this.s.w154;
        this.s.w96 = this.s.w21 | this.s.w5;
        this.s.w137 = this.s.w84 | this.s.w96;
        this.s.w96 = this.s.w96 & ~this.s.w21;
        this.s.w72 = this.s.w84 | this.s.w96;
        this.s.w137 = this.s.w96 ^ this.s.w137;
        this.s.w96 = this.s.w51 & this.s.w5;
        this.s.w138 = this.s.w51 & ~this.s.w5;
        this.s.w19 = this.s.w56 | this.s.w5;
        this.s.w163 = this.s.w19 ^ this.s.w51;
        this.s.w181 = this.s.w51 & ~this.s.w19;
        this.s.w181 = this.s.w56 ^ this.s.w181;
        this.s.w183 = this.s.w51 & ~this.s.w19;
        this.s.w141 = this.s.w19 ^ this.s.w141;
        this.s.w141 = this.s.w97 & ~this.s.w141;
        this.s.w19 = this.s.w51 & ~this.s.w5;
        this.s.w19 = this.s.w18 ^ this.s.w19;
        this.s.w114 = this.s.w5 & this.s.w21;
        this.s.w144 = this.s.w21 & ~this.s.w114;
        this.s.w184 = this.s.w144 ^ this.s.w184;
        this.s.w104 = this.s.w144 ^ this.s.w104;
        this.s.w98 = this.s.w84 | this.s.w144;
        this.s.w98 = this.s.w144 ^ this.s.w98;
        this.s.w139 = this.s.w114 ^ this.s.w139;
        this.s.w114 = this.s.w56 & ~this.s.w5;
        this.s.w144 = this.s.w51 & ~this.s.w114;
        this.s.w162 = this.s.w114 ^ this.s.w162;
        this.s.w96 = this.s.w114 ^ this.s.w96;
        this.s.w142 = this.s.w114 ^ this.s.w142;
        this.s.w125 = this.s.w114 | this.s.w5;
        this.s.w180 = this.s.w125 ^ this.s.w180;
        this.s.w144 = this.s.w125 ^ this.s.w144;
        this.s.w144 = this.s.w97 & this.s.w144;
        this.s.w125 = this.s.w51 & ~this.s.w114;
        this.s.w125 = this.s.w114 ^ this.s.w125;
        this.s.w70 = this.s.w51 & this.s.w114;
        this.s.w70 = this.s.w18 ^ this.s.w70;
        this.s.w138 = this.s.w114 ^ this.s.w138;
        this.s.w157 = this.s.w114 ^ this.s.w51;
        this.s.w88 = this.s.w51 & this.s.w5;
        this.s.w88 = this.s.w56 ^ this.s.w88;
        this.s.w87 = this.s.w56 ^ this.s.w5;
        this.s.w43 = this.s.w51 & this.s.w87;
        this.s.w43 = this.s.w56 ^ this.s.w43;
        this.s.w92 = this.s.w87 ^ this.s.w51;
        this.s.w179 = this.s.w87 ^ this.s.w179;
        this.s.w87 = this.s.w21 & ~this.s.w5;
        this.s.w147 = this.s.w87 ^ this.s.w147;
        this.s.w69 = this.s.w5 ^ this.s.w84;
        // w99 still holds w93 | w132, so clearing the w132 lanes leaves w93 & ~w132; OR-ing that
        // into w36 is the first change to w36, and every earlier read of w36 in this method saw
        // its incoming value.
        this.s.w99 = this.s.w99 & ~this.s.w132;
        this.s.w36 = this.s.w36 | this.s.w99;
        this.s.w36 = this.s.w133 ^ this.s.w36;
        this.s.w36 = this.s.w36 & ~this.s.w187;
        this.s.w133 = this.s.w108 & ~this.s.w132;
        this.s.w133 = this.s.w132 ^ this.s.w133;
        this.s.w153 = this.s.w133 ^ this.s.w153;
        this.s.w36 = this.s.w153 ^ this.s.w36;
        this.s.w36 = this.s.w36 & ~this.s.w140;
        this.s.w36 = this.s.w158 ^ this.s.w36;
        // After w115 is accumulated, several fields start from identical terms: w36, w133 and w109
        // get w89 & ~w115, and w153 and w118 get w115 | w89.
        this.s.w115 = this.s.w36 ^ this.s.w115;
        this.s.w36 = this.s.w89 & ~this.s.w115;
        this.s.w158 = this.s.w89 ^ this.s.w115;
        this.s.w153 = this.s.w115 | this.s.w89;
        this.s.w133 = this.s.w89 & ~this.s.w115;
        this.s.w118 = this.s.w115 | this.s.w89;
        this.s.w109 = this.s.w89 & ~this.s.w115;
        this.s.w35 = this.s.w89 & ~this.s.w115;
        // w89 ^ (w89 & ~w115) reduces to w89 & w115: a lane with w89=1 and w115=1 gives 1 ^ 0 = 1.
        this.s.w35 = this.s.w89 ^ this.s.w35;
        this.s.w35 = this.s.w35 & this.s.w112;
        this.s.w35 = this.s.w134 & ~this.s.w35;
        this.s.w78 = this.s.w132 & ~this.s.w78;
        this.s.w78 = this.s.w27 ^ this.s.w78;
        this.s.w73 = this.s.w78 ^ this.s.w73;
        this.s.w73 = this.s.w73 | this.s.w38;
        this.s.w73 = this.s.w156 ^ this.s.w73;
        // w29 is accumulated here; earlier masks read its incoming value. The block below combines
        // the new w29 with w7, w37, w71 and w172, masked by w45 and w53.
        this.s.w29 = this.s.w73 ^ this.s.w29;
        this.s.w73 = this.s.w71 & ~this.s.w29;
        this.s.w73 = this.s.w37 ^ this.s.w73;
        this.s.w73 = this.s.w45 | this.s.w73;
        this.s.w156 = this.s.w172 & ~this.s.w29;
        this.s.w156 = this.s.w172 ^ this.s.w156;
        this.s.w78 = this.s.w156 & ~this.s.w45;
        this.s.w182 = this.s.w182 & this.s.w29;
        this.s.w182 = this.s.w98 ^ this.s.w182;
        this.s.w182 = this.s.w37 & this.s.w182;
        // w27 can be reused as scratch because both of its earlier reads, into w0 and w78, have
        // already happened.
        this.s.w27 = this.s.w29 | this.s.w71;
        this.s.w27 = this.s.w7 ^ this.s.w27;
        this.s.w27 = this.s.w45 & ~this.s.w27;
        this.s.w130 = this.s.w29 & ~this.s.w130;
        this.s.w130 = this.s.w137 ^ this.s.w130;
        this.s.w137 = this.s.w101 & ~this.s.w29;
        this.s.w151 = this.s.w29 | this.s.w37;
        this.s.w151 = this.s.w37 ^ this.s.w151;
        this.s.w78 = this.s.w151 ^ this.s.w78;
        this.s.w148 = this.s.w151 ^ this.s.w148;
        this.s.w148 = this.s.w53 & ~this.s.w148;
        this.s.w148 = this.s.w78 ^ this.s.w148;
        this.s.w151 = this.s.w151 & ~this.s.w45;
        this.s.w78 = this.s.w29 | this.s.w7;
        this.s.w110 = this.s.w45 & ~this.s.w78;
        this.s.w110 = this.s.w101 ^ this.s.w110;
        this.s.w110 = this.s.w53 & this.s.w110;
        this.s.w13 = this.s.w45 & ~this.s.w78;
        this.s.w13 = this.s.w137 ^ this.s.w13;
        this.s.w110 = this.s.w13 ^ this.s.w110;
        this.s.w78 = this.s.w45 & ~this.s.w78;
        this.s.w78 = this.s.w37 ^ this.s.w78;
        this.s.w78 = this.s.w53 & ~this.s.w78;
        this.s.w68 = this.s.w29 | this.s.w68;
        this.s.w68 = this.s.w71 ^ this.s.w68;
        this.s.w127 = this.s.w68 ^ this.s.w127;
        this.s.w78 = this.s.w127 ^ this.s.w78;
        this.s.w127 = this.s.w175 ^ this.s.w29;
        this.s.w151 = this.s.w127 ^ this.s.w151;
        this.s.w184 = this.s.w184 & ~this.s.w29;
        this.s.w184 = this.s.w98 ^ this.s.w184;
        this.s.w184 = this.s.w37 & ~this.s.w184;
        this.s.w98 = this.s.w94 & ~this.s.w29;
        this.s.w98 = this.s.w172 ^ this.s.w98;
        this.s.w102 = this.s.w98 ^ this.s.w102;
        this.s.w102 = this.s.w53 & this.s.w102;
        this.s.w73 = this.s.w98 ^ this.s.w73;
        this.s.w94 = this.s.w94 & ~this.s.w29;
        this.s.w94 = this.s.w45 & ~this.s.w94;
        this.s.w94 = this.s.w127 ^ this.s.w94;
        this.s.w111 = this.s.w29 & this.s.w111;
        this.s.w111 = this.s.w69 ^ this.s.w111;
        this.s.w69 = this.s.w45 | this.s.w29;
        this.s.w102 = this.s.w69 ^ this.s.w102;
        this.s.w57 = this.s.w29 | this.s.w57;
        this.s.w57 = this.s.w87 ^ this.s.w57;
        this.s.w57 = this.s.w37 & this.s.w57;
        this.s.w57 = this.s.w111 ^ this.s.w57;
        this.s.w87 = this.s.w29 & this.s.w87;
        this.s.w87 = this.s.w72 ^ this.s.w87;
        this.s.w87 = this.s.w37 & ~this.s.w87;
        this.s.w87 = this.s.w130 ^ this.s.w87;
        this.s.w130 = this.s.w172 & ~this.s.w29;
        this.s.w130 = this.s.w175 ^ this.s.w130;
        this.s.w130 = this.s.w130 & ~this.s.w45;
        this.s.w130 = this.s.w156 ^ this.s.w130;
        this.s.w130 = this.s.w53 & ~this.s.w130;
        this.s.w147 = this.s.w29 & this.s.w147;
        this.s.w147 = this.s.w154 ^ this.s.w147;
        this.s.w184 = this.s.w147 ^ this.s.w184;
        this.s.w104 = this.s.w29 & ~this.s.w104;
        this.s.w104 = this.s.w139 ^ this.s.w104;
        this.s.w182 = this.s.w104 ^ this.s.w182;
        this.s.w104 = this.s.w71 & ~this.s.w29;
        this.s.w104 = this.s.w101 ^ this.s.w104;
        this.s.w104 = this.s.w104 & ~this.s.w45;
        this.s.w104 = this.s.w127 ^ this.s.w104;
        this.s.w130 = this.s.w104 ^ this.s.w130;
        this.s.w175 = this.s.w29 | this.s.w175;
        this.s.w175 = this.s.w71 ^ this.s.w175;
        this.s.w27 = this.s.w175 ^ this.s.w27;
        this.s.w27 = this.s.w53 & ~this.s.w27;
        this.s.w27 = this.s.w151 ^ this.s.w27;
        this.s.w151 = this.s.w7 & ~this.s.w29;
        this.s.w151 = this.s.w7 ^ this.s.w151;
        this.s.w151 = this.s.w151 & ~this.s.w45;
        this.s.w151 = this.s.w29 ^ this.s.w151;
        this.s.w151 = this.s.w53 & this.s.w151;
        this.s.w151 = this.s.w73 ^ this.s.w151;
        // w172 still holds w7 & ~w37, so the result is w94 ^ (w53 & ~(w7 & ~w37 & ~w29 & w45)).
        this.s.w172 = this.s.w172 & ~this.s.w29;
        this.s.w172 = this.s.w172 & this.s.w45;
        this.s.w172 = this.s.w53 & ~this.s.w172;
        this.s.w172 = this.s.w94 ^ this.s.w172;
        // w94 is reused for w108 & w93 & ~w132 once its earlier value has been folded into w73 and
        // w172.
        this.s.w94 = this.s.w93 & ~this.s.w132;
        this.s.w94 = this.s.w108 & this.s.w94;
        this.s.w185 = this.s.w94 ^ this.s.w185;
        this.s.w185 = this.s.w187 | this.s.w185;
        this.s.w185 = this.s.w99 ^ this.s.w185;
        this.s.w185 = this.s.w185 & ~this.s.w140;
        this.s.w74 = this.s.w94 ^ this.s.w74;
        this.s.w74 = this.s.w187 | this.s.w74;
        this.s.w74 = this.s.w85 ^ this.s.w74;
        this.s.w185 = this.s.w74 ^ this.s.w185;
        // w23 receives the XOR of the w185 and w74 combinations built just above.
        this.s.w23 = this.s.w185 ^ this.s.w23;
        // The final step masks w33 with the complement of w91, which was w154 ^ w5 from before the
        // second w5 update.
        this.s.w91 = this.s.w33 & ~this.s.w91;
    }

}
