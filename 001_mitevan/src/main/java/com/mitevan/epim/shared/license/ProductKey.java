/*
 * Packs license data into 100 bits and encodes them as a 20-character key string, and checks
 * whether such a key is genuine, unexpired and licenses a given format. A seeded Random, run once
 * in the static initializer, builds a fixed bit permutation and a 32-character alphabet, so
 * encoding in getKeyString and decoding in setKeyString are exact inverses across runs. Keys are
 * built by the protected constructors, which fill product, random, expiration and check bits in
 * that order and reject callers that do not implement ProductKeyCreator. Keys are read back
 * through the String constructors or setLicenseFilePath, which also fill the enabledFormats list
 * that isProductEnabled searches.
 */
package com.mitevan.epim.shared.license;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Encapsulates a 20-character product key that supports a variety of features. Valid product keys are only created
 * through a class that implements {@link ProductKeyCreator}. That is the only way to obtain a valid product key.
 * Product keys other than such an "official" key will be perceived as invalid.<br>
 * <p>
 * <p>
 * All product keys use a 20-character encoding of alphanumeric characters. (The actual character encoding is
 * scrambled with a fixed seed in order to obfuscate the ability to generate product keys).
 * </p>
 */
public final class ProductKey {
    /** The number of characters in a product key. */
    public static final int KEY_LENGTH = 20;

    /** The total number of bits used to store data in a product key. */
    public static final int KEY_BITS = 100;

    /** The number of bits used to store the expiration date. */
    public static final int EXPIRATION_BITS = 15;

    /** The number of product bits. */
    public static final int PRODUCT_BITS = 45;

    /**
     * Random bits at 45..64, so two keys with the same products and expiry still encode to
     * different strings.
     */
    private static final int UNIQUENESS_BITS = 20;

    /**
     * Check bits at 80..99, each computed from earlier bits by getValidationBit; 45 + 20 + 15 + 20
     * adds up to KEY_BITS.
     */
    private static final int VALIDATION_BITS = 20;

    /**
     * Largest day count that fits in 15 bits: 2^15 - 1 = 32767 days after the reference date.
     */
    public static final int MAX_VALID_DAYS = (int) Math.pow(2, EXPIRATION_BITS) - 1;

    /**
     * Offsets give the layout: product bits 0..44, random bits 45..64, expiration 65..79, check
     * bits 80..99.
     */
    private static final int UNIQUENESS_BITS_OFFSET = 45;

    private static final int EXPIRATION_BITS_OFFSET = 65;

    private static final int VALIDATION_BITS_OFFSET = 80;

    /**
     * The format, master catalog and customer catalog fields sit inside the product bits at 0..9,
     * 10..19 and 20..29, each read least significant bit first.
     */
    private static final int FORMAT_BITS_OFFSET = 0;

    private static final int FORMAT_BITS = 10;

    private static final int MASTER_CATALOG_BITS_OFFSET = 10;

    private static final int MASTER_CATALOG_BITS = 10;

    private static final int CUSTOMER_CATALOG_BITS_OFFSET = 20;

    private static final int CUSTOMER_CATALOG_BITS = 10;

    /**
     * The last product bit, index 44, is read on its own by isPro.
     */
    private static final int EDITION_BIT = 44;
    
    /**
     * Entry names looked up inside the encrypted license container read by setLicenseFilePath.
     */
    private static String KEY_FILENAME = "key.txt";
    
    private static String FORMAT_FILENAME = "formats.txt";
    
    /**
     * Each format line in the container holds a numeric id before this delimiter; see
     * setLicensedFormats.
     */
    private static String FORMAT_DELIMITER = "=";
    
    /**
     * Stays null until setLicensedFormats finds at least one delimiter, and while null
     * isProductEnabled always returns false.
     */
    private int[] enabledFormats = null;

    /** The number used to start looking for bits when obfuscating the product key string */
    private static final int STARTING_OFFSET_FACTOR = 3;

    /** The number used to determine how far to "skip" when obfuscating the product key string */
    private static final int SKIP_OFFSET_FACTOR = 10;

    /** Valid characters that can be in a product key. */
    public static final String VALID_ENCODING_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * The randomly ordered characters used for encoding a product key. This is assigned when static initialization of
     * this class takes place, by scrambling <i>VALID_ENCODING_CHARS </i>.
     */
    private static String CHAR_ENCODING = null;

    /**
     * A pseudo-randomly set obfuscation position array. Each product key has its bits scrambled in order to prevent
     * someone from reverse engineering the product key from a known-encoded string.<br>
     * <br>
     * The array is initialized by pseudo-randomly assigning values (using Java's supplied {@link Random}class) for each
     * of the 100 bits. The array's values determine which position in the bit string the bit represents once the array
     * is obfuscated.
     */
    private static int[] CODED_TO_CLEAR_BIT_TRANSLATION = null;

    /**
     * A cross-array to CODED_TO_CLEAR_BIT_TRANSLATION
     */
    private static int[] CLEAR_TO_CODED_BIT_TRANSLATION = null;

    /**
     * The reference date used as "day zero" in all product keys. Initialized statically via {@link #initializeStatics()
     * }
     */
    private static Calendar referenceDate = null;

    /**
     * A reference pointer to the keyString returned by {@link #getKeyString() }. May be null if not yet generated.
     */
    private String keyString = null;

    /**
     * Holds the actual bit array that represents the product information this product key is encoding into a
     * 20-character string.
     */
    private boolean[] bitArray = new boolean[KEY_BITS];

    static {
        // Must run before any instance exists, because every encode, decode and date calculation
        // reads the tables built here.
        initializeStatics();
    }
    
    /** Creates a new instance of ProductKey */
    public ProductKey() {
    }

    /**
     * Constructor that only a caller implementing the {@link ProductKeyCreator} interface may use in order to
     * generate a valid, publicly generated product key.
     * 
     * @param enabledProducts
     *            Product bits.
     */
    protected ProductKey(boolean[] enabledProducts) {
        // The private constructor fills all bits first; the caller check then runs after the work
        // is done and throws IllegalAccessError when the caller is not allowed.
        this(enabledProducts, 0, 0);

        // The stack trace is taken here, so the frame under this constructor's own frame is the
        // class that asked for the key.
        String stackTrace = getStackTrace();
        Class<?> callingClass = getCallingClass(stackTrace);

        if (!implementsInterface(callingClass)) throw new IllegalAccessError(createIllegalAccessErrorString(
                callingClass, "<init>"));
    }

    /**
     * Constructor that only a caller implementing the {@link ProductKeyCreator} interface may use in order to
     * generate a valid, publicly generated product key.
     * 
     * @param enabledProducts
     *            Product bits.
     * @param validDays
     *            Number of days this key is valid.
     */
    protected ProductKey(boolean[] enabledProducts, int validDays) {
        // Same as the one-argument constructor, except validDays is passed through so an
        // expiration date is encoded.
        this(enabledProducts, validDays, 0);

        String stackTrace = getStackTrace();
        Class<?> callingClass = getCallingClass(stackTrace);

        if (!implementsInterface(callingClass)) throw new IllegalAccessError(createIllegalAccessErrorString(
                callingClass, "<init>"));
    }

    /**
     * The unused int only separates this signature from the protected ones, so the caller check
     * runs once, in the public-facing constructors.
     */
    private ProductKey(boolean[] enabledProducts, int validDays, int dummy) {
        keyString = null;

        // Populate the product bits with the passed-in bits.

        for (int i = 0; i < PRODUCT_BITS; i++) {
            // Shorter input arrays are padded with false; entries past PRODUCT_BITS are ignored.
            if (i >= enabledProducts.length) bitArray[i] = false;
            else bitArray[i] = enabledProducts[i];
        }

        // Set the "uniqueness" bits since this value should change whenever we
        // create a product key.

        setUniquenessBits(); // holds a random sequence of bits so that each product key is
        // different
        if (validDays > 0) {
            // A positive validDays counts from today, so it is turned into days since the
            // reference date. Example: 10 days requested when today is 8000 days after the
            // reference gives 8010 stored.
            Calendar currentDate = Calendar.getInstance(); // grab current date
            // Milliseconds divided by 86,400,000 and truncated to whole days.
            int currentDateOffset = (int) ((currentDate.getTime().getTime() - referenceDate.getTime().getTime()) / (1000 * 60 * 60 * 24));

            validDays += currentDateOffset;
        }

        // Checked after the shift to an absolute day, so a short validity can still overflow 15
        // bits once enough days have passed. Zero stays zero and means the key never expires.
        if (validDays < 0 || validDays > MAX_VALID_DAYS) throw new Error("Valid Days (" + validDays
                + ") must be between 0 and " + MAX_VALID_DAYS);

        // Expiration bits must be set before the check bits, because getValidationBit reads them.
        setExpirationBits(validDays); // sets the expiration date bits
        setValidationBits(); // sets the validation bits based on the uniqueness bits, expiration bits,
        // and product bits
    }

    /**
     * Constructs this {@link ProductKey}based on a passed-in 20-character product key.
     * 
     * @param keyString
     *            The 20-character product key.
     */
    public ProductKey(String keyString) {
        // Starts from an empty key; setKeyString then replaces the bit array.
        this();

        // Uppercased because the key alphabet holds only digits and capitals, and setKeyString
        // drops any other character.
        setKeyString(keyString.toUpperCase());
    }

    /**
     * Utility method to factor common code for throwing an {@link IllegalAccessError} during construction of the
     * product key.
     * 
     * @param callingClass
     * @param methodName
     * @return
     */
    private String createIllegalAccessErrorString(Class<?> callingClass, String methodName) {
        // Builds a message of the form used by the JVM for illegal access: class, method name and
        // calling class.
        StringBuffer sb = new StringBuffer();

        sb.append("try to access method ");
        sb.append(this.getClass().getName());
        sb.append(".");
        sb.append(methodName);
        sb.append("() from class ");
        sb.append(callingClass.getName());

        return sb.toString();
    }

    /**
     * Takes a character and turns it into a raw integer value based on the obfuscated character encoding string.
     * 
     * @param keyChar
     *            character to decode
     * @return the keyChar integer equivalent
     */
    private static int decode(char keyChar) {
        // Linear search over the 32-character alphabet; the index found is the character's 5-bit
        // value, 0..31.
        for (int i = 0; i < CHAR_ENCODING.length(); i++) {
            if (CHAR_ENCODING.charAt(i) == keyChar) return i;
        }

        // Returned for characters outside the alphabet; setKeyString filters these out before it
        // decodes.
        return -1;
    }

    /**
     * Internal equality test. One product key is equal to another if their string representations are equal. Assumption
     * is that since only the one initial product key creation instance will create the official product keys, then a
     * product key can be easily compared by just comparing the product key strings.
     * 
     * @param obj
     * @return
     */
    public boolean equals(Object obj) {
        // Two keys are equal when their encoded strings match, so a key parsed from text equals
        // the key that produced that text.
        if (obj instanceof ProductKey)
        // CRITICAL: do NOT perform any expiration checks here since only the current code has knowledge of the what the
        // current date it even...
            return ((ProductKey) obj).getKeyString().equals(getKeyString());

        return false;
    }

    /**
     * Given a stack trace's string, this tries to pull out the actual class object that is located immediate the
     * ProductKey's constructor.
     * 
     * @param stackTrace
     * @return the ProductKey's constructor's calling class represented by the passed-in stackTrace.
     */
    private Class<?> getCallingClass(String stackTrace) {
        // Locates the last frame of this class, which is the constructor that called
        // getStackTrace; the line after it names the caller.
        String thisMethod = this.getClass().getName();
        int nextPos = stackTrace.lastIndexOf(thisMethod + "(");

        // Falls back to the ".<init>(" form, which is how constructor frames appear in a printed
        // stack trace.
        if (nextPos < 0) nextPos = stackTrace.lastIndexOf(thisMethod + ".<init>(");

        nextPos += thisMethod.length();

        while (nextPos < stackTrace.length() && stackTrace.charAt(nextPos) != '\n')
            nextPos++;

        StringBuffer line = new StringBuffer();

        // Skips the newline that ended the constructor's frame, so the next loop copies only the
        // caller's line.
        ++nextPos;

        while (nextPos < stackTrace.length() && stackTrace.charAt(nextPos) != '\n')
            line.append(stackTrace.charAt(nextPos++));

        String classLine = line.toString().trim();
        // Drops the leading "at " and keeps "pkg.Class.method"; the text after the last dot is the
        // method name and is cut off next.
        String back = classLine.substring(classLine.indexOf(" ") + 1);
        String methodString = back.substring(0, back.indexOf("("));
        String classString = methodString.substring(0, methodString.lastIndexOf("."));
        Class<?> callingClass = null;

        // Class.forName uses the class loader of this class, so a caller class it cannot see gives
        // null.
        try {
            callingClass = Class.forName(classString);
        } catch (ClassNotFoundException e) {
            // This should never occur, but if it does, then this
            // product key shall forever be understood to be invalid.
        }

        // A null result makes implementsInterface return false, so the constructor throws.
        return callingClass;
    }

    /**
     * Returns the date this key expires.
     * 
     * @return Null if this key never expires.
     */
    public Calendar getExpirationDate() {
        // Rebuilds the 15-bit day count most significant bit first, the reverse of the order
        // setExpirationBits writes it in.
        int validDateOffset = 0;

        for (int i = 0; i < EXPIRATION_BITS; i++) {
            validDateOffset *= 2;

            if (bitArray[EXPIRATION_BITS_OFFSET + i]) validDateOffset++;
        }

        Calendar expirationDate = null;

        // Zero days means the key has no expiry, so null is returned rather than the reference
        // date.
        if (validDateOffset > 0) {
            expirationDate = (Calendar) referenceDate.clone();
            expirationDate.add(Calendar.DAY_OF_MONTH, validDateOffset);
        }

        return expirationDate;
    }

    /**
     * Returns the formatted key string, broken into groups of characters, and separated by the separator string.
     * 
     * @return the formatted key string, broken into groups of 4 characters, and separated by "-".
     */
    public String getFormattedKeyString() {
        // A 20-character key becomes five groups of four joined by dashes; setKeyString drops the
        // dashes, so this form parses back.
        return getFormattedKeyString(4, "-");
    }

    /**
     * Returns the formatted key string, broken into groups of characters, and separated by the separator string.
     * 
     * @param size
     *            The number of characters for each group.
     * @param separator
     *            The separator.
     * @return the formatted key string.
     */
    public String getFormattedKeyString(int size, String separator) {
        StringBuffer formattedKeyString = new StringBuffer();

        // Size must be positive. With size 4, i runs 0,4,...,16; at 16 the test 20 < 20 fails, so
        // the last group gets no trailing separator.
        for (int i = 0; i < getKeyString().length(); i += size) {
            if (i + size < getKeyString().length()) {
                formattedKeyString.append(getKeyString().substring(i, i + size));
                formattedKeyString.append(separator);
            } else formattedKeyString.append(getKeyString().substring(i));
        }

        return formattedKeyString.toString();
    }

    /**
     * Returns the derived product key string. If it has not yet been generated, does so and then caches it for further
     * access requests, if necessary.
     * 
     * @return The 20-character product key string.
     */
    public String getKeyString() {
        // Built once and cached; setKeyString replaces the cache, but nothing else clears it after
        // the bits change.
        if (keyString == null) {
            StringBuffer keyStringBuffer = new StringBuffer();

            for (int i = 0; i < KEY_LENGTH; i++) {
                int thisCharPos = 0;

                // Each key character encodes 5 bits.
                for (int j = 0; j < 5; j++) {
                    // Key position j + 5i is mapped through the permutation to the real bit index,
                    // so neighbouring characters do not hold neighbouring data bits.
                    int bitPosition = CLEAR_TO_CODED_BIT_TRANSLATION[j + i * 5];

                    // The five bits are read most significant first, giving a value 0..31 that
                    // indexes the 32-character alphabet.
                    thisCharPos = thisCharPos * 2 + (bitArray[bitPosition] ? 1 : 0);
                }

                keyStringBuffer.append(CHAR_ENCODING.charAt(thisCharPos));
            }

            keyString = keyStringBuffer.toString();
        }

        return keyString;
    }

    /**
     * Accesses the reference date that is used as "day zero" in all product keys. Keys with a zero for the number of
     * valid days are infinitely valid.
     * 
     * @return The reference date that is used as "day zero" in all product keys.
     */
    protected static Calendar getReferenceDate() {
        // Also used by isExpired as a lower bound: a clock set before this date makes every
        // expiring key count as expired.
        return referenceDate;
    }

    /**
     * Obtains the stack trace at this position in time.
     * 
     * @return the string representation of the stack trace.
     */
    private static String getStackTrace() {
        // Printing a new Throwable yields the current call chain as text for getCallingClass to
        // parse.
        StringWriter sw = new StringWriter();
        Throwable t = new Throwable();

        t.printStackTrace(new PrintWriter(sw));

        return sw.getBuffer().toString();
    }

    /**
     * Returns the validation bit that this product key would want to see, given its current bits.
     * 
     * @param bitNo
     *            The validation bit number. This is zero-based and valid between zero and the validation bits minus one.
     * @return The validation bit that this product key would want to see, given its current bits.
     */
    private boolean getValidationBit(int bitNo) {
        // Bit n counts set bits from n/3 in steps of (n mod 10) + 1, up to index 79 + n. Example:
        // n = 4 starts at 1, steps by 5 and reaches 81, so it reads check bit 1.
        int startingOffset = bitNo / STARTING_OFFSET_FACTOR;
        int skip = (bitNo % SKIP_OFFSET_FACTOR) + 1;

        int bitCount = 0;

        // The range reaches into earlier check bits, so check bits have to be computed in
        // ascending order.
        for (int i = startingOffset; i < VALIDATION_BITS_OFFSET + bitNo; i += skip) {
            if (bitArray[i]) bitCount++;
        }

        // Even-numbered check bits are set when the count is odd; odd-numbered ones are set when
        // it is even. An all-false key therefore fails at bit 1, where the count 0 demands true.
        if ((bitNo % 2) == 0) return !((bitCount % 2) == 0);
        if ((bitCount % 2) == 0) return true;

        return false;
    }

    /**
     * Internal method to validate that this class only be instantiated by some class that implements the
     * {@link ProductKeyCreator}interface.
     * 
     * @param callingClass
     * @return
     */
    private boolean implementsInterface(Class<?> callingClass) {
        // Only interfaces declared directly on the caller count, because getInterfaces does not
        // return those inherited from superclasses. The interface is matched by name, this class's
        // name plus "Creator".
        boolean implementsInterface = false;

        if (callingClass != null) {
            for (int i = 0; i < callingClass.getInterfaces().length; i++)
                if (callingClass.getInterfaces()[i].getName().equals(getClass().getName() + "Creator"))
                    implementsInterface = true;

            return implementsInterface;
        }

        return implementsInterface;
    }

    /**
     * Initializes the obfuscated character encoding string.
     * 
     * @param random
     */
    private static void initEncodingString(Random random) {
        // Swap shuffle of the 36 allowed characters, driven by the same seeded Random that has
        // already built the bit permutation.
        StringBuffer encoding = new StringBuffer(VALID_ENCODING_CHARS);

        for (int i = 0; i < VALID_ENCODING_CHARS.length(); i++) {
            char tempChar = encoding.charAt(i);
            // Math.abs and the modulo keep the swap index within 0..35.
            int swapPosition = Math.abs(random.nextInt()) % VALID_ENCODING_CHARS.length();

            encoding.setCharAt(i, encoding.charAt(swapPosition));
            encoding.setCharAt(swapPosition, tempChar);
        }

        // 32 characters, one per 5-bit value
        CHAR_ENCODING = encoding.toString().substring(0, 32);
    }

    /**
     * Performs any static initialization.
     */
    private static void initializeStatics() {
        // NOTE: the seed should NOT be random, it should specify a result!
        Random random = new Random(100);

        // The year, month, day and time are fixed, but the instance comes from getInstance, so it
        // uses the default time zone.
        referenceDate = Calendar.getInstance();
        referenceDate.set(2002, 0, 1, 0, 0, 1);

        // Assign the bit translation array based on the chosen seed. This
        // creates a random mapping between bit and bit. This mapping is the
        // key to the product key generation scheme.

        initObfuscationArrays(random);

        // String array used for encoding the product key. It must only include
        // valid characters arranged in any random order in order to obfuscate
        // the content of the keys. Note, however, that creating a random order
        // array demands the random seed is provided a value that always results
        // in the same random results.

        initEncodingString(random);
    }

    /**
     * Assigns the character encoding obfuscation array.
     * 
     * @param random
     */
    private static void initObfuscationArrays(Random random) {
        // The two arrays are inverses: CODED_TO_CLEAR[i] = p exactly when CLEAR_TO_CODED[p] = i.
        CODED_TO_CLEAR_BIT_TRANSLATION = new int[KEY_BITS];
        CLEAR_TO_CODED_BIT_TRANSLATION = new int[KEY_BITS];

        // Pool of unused bit indices; each draw removes one, so every index 0..99 is used exactly
        // once.
        Vector<Integer> v = new Vector<Integer>();

        for (int i = 0; i < KEY_BITS; i++)
            v.addElement(new Integer(i));

        for (int i = 0; i < KEY_BITS; i++) {
            // The modulus shrinks with the pool, from 100 down to 1, so the draw always picks a
            // remaining element.
            int bitPosition = Math.abs(random.nextInt()) % (KEY_BITS - i);

            Integer obfuscationPosition = (Integer) v.elementAt(bitPosition);

            CODED_TO_CLEAR_BIT_TRANSLATION[i] = obfuscationPosition.intValue();
            CLEAR_TO_CODED_BIT_TRANSLATION[obfuscationPosition.intValue()] = i;

            v.removeElementAt(bitPosition);
        }
    }

    /**
     * Tests to see if this product key is expired.
     * 
     * @return True if this product key is expired.
     */
    public boolean isExpired() {
        // Keys with no expiration date are never expired.
        boolean expired = false;
        Calendar expirationDate = getExpirationDate();

        // Uses the current clock, so the same key can switch from valid to expired between calls.
        if (expirationDate != null) expired = (Calendar.getInstance()).before(getReferenceDate())
                || (Calendar.getInstance()).after(expirationDate);

        return expired;
    }

    /**
     * Determines if a particular product, specified by the passed in <i>productId</i>, is enabled under this product
     * key.
     * 
     * @param productId
     *            The value of the specific product, which is looked up in the licensed formats.
     * @return True if the specified product is among the licensed formats of this valid, unexpired key.
     */
    public boolean isProductEnabled(int productId) {
    	// Checks the ids read from the license container, not the format bits inside the key, so
    	// it returns false until setLicensedFormats has run.
    	boolean enabled = false;

        // Check bits are verified before the expiry, and a key that fails either check enables
        // nothing.
        if (isValid() && !isExpired() && enabledFormats != null) {
        	for (int i = 0; i < enabledFormats.length; i++) {
        		if (enabledFormats[i] == productId) {
                    enabled = true;
                    break;
                }
        	}
        }

        return enabled;
    }

    /**
     * Validates this product key. Verifies that the validation bits are as expected by the algorithm.
     * 
     * @return true if the product key has the correct bits.
     */
    public boolean isValid() {
        // A key string filtered down to anything other than 20 characters fails here, before its
        // all-false bits are checked.
        if (keyString != null && keyString.length() != KEY_LENGTH) return false;

        // Recomputes every check bit from the decoded bits; a single wrong character changes
        // several data bits and usually breaks more than one check bit.
        for (int i = 0; i < VALIDATION_BITS; i++) {
            if (bitArray[VALIDATION_BITS_OFFSET + i] != getValidationBit(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the expiration date.
     * 
     * @param validDateOffset
     *            The expiration date represented as a number of days measured sequentially from some reference date.
     */
    private void setExpirationBits(int validDateOffset) {
        // Writes the least significant bit at index 79 and moves down. Example: 5 sets 79 and 77
        // and leaves 78 false. Values above 32767 would run below index 65, which the
        // constructor's range check rules out.
        int currentBit = EXPIRATION_BITS_OFFSET + EXPIRATION_BITS;

        // Bits are only set, never cleared, which is enough because the bit array starts all
        // false.
        while (validDateOffset > 0) {
            boolean thisBit = (validDateOffset % 2) > 0;

            bitArray[--currentBit] = thisBit;
            validDateOffset = validDateOffset / 2;
        }
    }

    /**
     * Sets the product key string for this product key. All referenced information is CLEARED.
     * 
     * @param newKeyString
     */
    public void setKeyString(String newKeyString) {
        // Any character outside the 32-character alphabet is dropped, including separators and the
        // four unused capitals.
        StringBuffer cleanedKeyString = new StringBuffer();

        for (int i = 0; i < newKeyString.length(); i++) {
            String thisChar = newKeyString.substring(i, i + 1);

            if (CHAR_ENCODING.indexOf(thisChar) >= 0) cleanedKeyString.append(thisChar);
        }

        keyString = cleanedKeyString.toString();
        // A fresh all-false array, so nothing from an earlier key survives even when the new
        // string is rejected.
        bitArray = new boolean[PRODUCT_BITS + UNIQUENESS_BITS + EXPIRATION_BITS + VALIDATION_BITS];

        // Assume that the keyString is ok from this point on. Someone else will
        // later test the validation bits to see if the product key is really valid.

        if (cleanedKeyString.toString().length() == KEY_LENGTH) for (int keyCharPos = 0; keyCharPos < keyString.length(); keyCharPos++) {
            // This never returns -1 here, because every remaining character came from the
            // alphabet.
            int bits = decode(keyString.charAt(keyCharPos));

            // Peels the 5-bit value from its most significant bit, mirroring getKeyString.
            // Example: 19 sets positions 0, 3 and 4 of this character's group.
            if (bits >= 16) {
                bitArray[CLEAR_TO_CODED_BIT_TRANSLATION[keyCharPos * 5]] = true;
                bits -= 16;
            }

            if (bits >= 8) {
                bitArray[CLEAR_TO_CODED_BIT_TRANSLATION[(keyCharPos * 5) + 1]] = true;
                bits -= 8;
            }

            if (bits >= 4) {
                bitArray[CLEAR_TO_CODED_BIT_TRANSLATION[(keyCharPos * 5) + 2]] = true;
                bits -= 4;
            }

            if (bits >= 2) {
                bitArray[CLEAR_TO_CODED_BIT_TRANSLATION[(keyCharPos * 5) + 3]] = true;
                bits -= 2;
            }

            if (bits >= 1) bitArray[CLEAR_TO_CODED_BIT_TRANSLATION[(keyCharPos * 5) + 4]] = true;
        }
    }

    /**
     * Assigns something that is most likely unique between different instances of this class's instantiation.
     */
    private void setUniquenessBits() {
        // Unseeded, unlike the static Random, so each new key gets different padding.
        Random random = new Random();

        // Initilize all of the "uniqueness bits", which now really amount to
        // nothing more than padding.

        for (int i = 0; i < UNIQUENESS_BITS; i++)
            bitArray[UNIQUENESS_BITS_OFFSET + i] = random.nextBoolean();
    }

    /**
     * Sets the validation bits.
     */
    private void setValidationBits() {
        // Ascending order matters, because check bit i reads check bits below it through
        // getValidationBit.
        for (int i = 0; i < VALIDATION_BITS; i++)
            bitArray[VALIDATION_BITS_OFFSET + i] = getValidationBit(i);
    }

    /**
     * Returns the string representation of this product key. This is the same thing as calling
     * {@link #getFormattedKeyString()}.
     * 
     * @return The string representation of this product key.
     */
    public String toString() {
        // So a printed key is the dashed form, which the String constructors accept back.
        return getFormattedKeyString();
    }

    /**
     * Determines whether the bit that indicates that this is a PRO edition is set.
     * 
     * @return the value of the edition bit.
     */
    public boolean isPro() {
    	// Reads the raw bit and does not check validity or expiry.
    	return bitArray[EDITION_BIT];
    }

    public int getEnabledFormats() {
        // Get the formats.

        int sum = 0;

        for (int i = 0; i < FORMAT_BITS; i++) {
            // Least significant bit first. Example: bits 0 and 3 set give 1 + 8 = 9. The double
            // from Math.pow is converted back to int by the compound assignment.
            if (bitArray[FORMAT_BITS_OFFSET + i]) sum += Math.pow(2, i);
        }
        return sum;
    }

    public int getMasterCatalogLimit() {
        // Get the licensed master catalog limit.

        int sum = 0;

        for (int i = 0; i < MASTER_CATALOG_BITS; i++) {
            // Ten bits at 10..19, read the same way, so the limit is between 0 and 1023.
            if (bitArray[MASTER_CATALOG_BITS_OFFSET + i]) sum += Math.pow(2, i);
        }
        return sum;
    }

    public int getCustomerCatalogLimit() {
        // Get the licensed customer catalog limit.

        int sum = 0;

        for (int i = 0; i < CUSTOMER_CATALOG_BITS; i++) {
            // Ten bits at 20..29, giving a limit between 0 and 1023.
            if (bitArray[CUSTOMER_CATALOG_BITS_OFFSET + i]) sum += Math.pow(2, i);
        }
        return sum;
    }
    
    public void setLicenseFilePath(String licenseFilePath) throws FileNotFoundException, IOException { 
        try {
            // The whole container is loaded before any entry is read.
            FileInputStream fis = new FileInputStream(licenseFilePath);
            EPIMEncryptedCustomizationContent ecc = new EPIMEncryptedCustomizationContent();
            ecc.loadEncrypted(fis);
            fis.close();

            // Formats are read before the key string, but the two calls touch separate state, so
            // neither step depends on the other.
            setLicensedFormats(ecc.getStringContent(FORMAT_FILENAME));
            setKeyString(ecc.getStringContent(KEY_FILENAME));
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (IOException ioe) {
            throw ioe;
        } 
    }
        
    /**
     * Loads the file first, which replaces this object's key and formats, then does the same
     * search as isProductEnabled(int).
     */
    public boolean isProductEnabled(int productId, String licenseFilePath) throws FileNotFoundException, IOException {
    	boolean enabled = false;

    	try {
    	    // The key and formats loaded here stay on the object and are used by later calls.
    	    setLicenseFilePath(licenseFilePath);

    	    if (isValid() && !isExpired() && enabledFormats != null) {
    	        for (int i = 0; i < enabledFormats.length; i++) {
    	            if (enabledFormats[i] == productId) {
                        enabled = true;
                        break;
    	            }
    	        }
    	    }
        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (IOException ioe) {
            throw ioe;
        }
    	
        return enabled;
    }

    /**
     * Accepts the key in any case or dashed form, together with the format text as stored in the
     * container.
     */
    public ProductKey(String keyString, String formatInfo) {
        this();

        setKeyString(keyString.toUpperCase());
        setLicensedFormats(formatInfo);
    }

    /**
     * Each id is the text just before a "=", going back to the preceding line break, trimmed.
     * Example: "3=PDF\n7=XML" gives [3, 7]; the first id is taken from the start of the string.
     */
    private void setLicensedFormats(String formatString) {
        int lookFrom = 0;
        int getFrom = 0;
        int         index = 0;
        Vector<String> v = null;

        do {
            index = formatString.indexOf(FORMAT_DELIMITER, lookFrom);
            if (index >= 0) {
                if (v == null) v = new Vector<String>();
                v.add(formatString.substring(getFrom, index).trim());
                // After an "=", the next search starts one character later, and the next id begins
                // at the following line break.
                lookFrom = getFrom = index + 1;
                getFrom  = formatString.indexOf("\n", lookFrom);
            }
        } while (index >= 0);
    
        // If no "=" is found, enabledFormats keeps its old value rather than being cleared.
        if (v != null) {
            enabledFormats = new int[v.size()];
            Iterator<String> iter = v.iterator();
            int i = 0;
            while (iter.hasNext()) {
                // Integer.parseInt throws NumberFormatException for a non-numeric id, which aborts
                // the rest of the parse.
                enabledFormats[i++] = Integer.parseInt(iter.next().toString());
            }
        }
    }
}
