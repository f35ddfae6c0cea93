/**
 * Follows the MT19937 update with N = 624 and M = 397, holding state words in longs.
 */
public final class MersenneTwister {
    private long [] mt;
    private long [] mag01;
    private int mti;
    private static final long UMASK = 0x80000000L;          // most significant w-r bits
    private static final long LMASK = 0x7FFFFFFF;           // least significant r bits
    private static final int N = 624;
    private static final int M = 397;
    private static final long MATRIX_A = 0x9908B0DFL;

    public MersenneTwister() {
        this.mt = new long[MersenneTwister.N];
        this.mag01 = new long[2];
        // mti of N + 1 marks an unseeded generator; the first nextInt seeds it with 4357.
        this.mti = MersenneTwister.N + 1;
        this.mag01[0] = 0;
        this.mag01[1] = MATRIX_A;
    }
    
    /**
     * Each word is the previous one times 69069, kept to 32 bits, so seed 1 gives mt[1] = 69069.
     * mti ends at N, so the next nextInt regenerates the state.
     */
    public void seed(long seed) {        
        this.mt[0] = seed & 0xFFFFFFFFL;

        for (this.mti = 1; this.mti < MersenneTwister.N; this.mti++) {
            this.mt[this.mti] = (69069 * this.mt[this.mti - 1]) & 0xFFFFFFFFL;
        }
    }

    public int nextInt(int range) {
        long y;
        // All N words are regenerated once every N outputs.
        if (this.mti >= MersenneTwister.N) {
            if (this.mti == MersenneTwister.N + 1) {
                this.seed(4357);
            }

            int kk;

            for (kk = 0; kk < N - M; kk++) {
                y = (this.mt[kk] & UMASK) | (this.mt[kk+1] & LMASK);
                this.mt[kk] = this.mt[kk + (M)] ^ (y >> 1) ^ this.mag01[(int)(y & 1)];
            }

            // The second loop reaches forward past the end, so it indexes kk + M - N, which wraps
            // to the start of the array.
            for (; kk < N - 1; kk++) {
                y = (this.mt[kk] & UMASK) | (this.mt[kk+1] & LMASK);
                this.mt[kk] = this.mt[kk + (M - N)] ^ (y >> 1) ^ this.mag01[(int)(y & 1)];
            }

            y = (this.mt[N - 1] & UMASK) | (this.mt[0] & LMASK);
            this.mt[N - 1] = this.mt[M - 1] ^ (y >> 1) ^ this.mag01[(int)(y & 1)];

            this.mti = 0;
        }

        y = this.mt[this.mti++];
        y ^= shiftRight11(y);
        y ^= (shiftLeft7(y) & 0x9D2C5680L);
        y ^= (shiftLeft15(y) & 0xEFC60000L);
        y ^= shiftRight18(y);

        // A range of 0 throws ArithmeticException; y holds 32 bits, so the result is never negative.
        return (int)(y % range);
    }
    
    private static long shiftRight11(long x) {
        return (x >> 11);
    }

    private static long shiftLeft7(long x) {
        return (x << 7);
    }

    private static long shiftLeft15(long x) {
        return (x << 15);
    }

    private static long shiftRight18(long x) {
        return (x >> 18);
    }
}
