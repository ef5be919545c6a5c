import java.util.Random;

class Util {

    private static final Random random = new Random();

    // a random int from min up to max (both included); min when max is not above it
    static int getRandomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }
}
