/*
 * Computes a CRC of configurable width, polynomial, initial value, reflection and final XOR as a
 * java.util.zip.Checksum. The constructor builds or reuses a 256-entry lookup table from a
 * synchronized static cache, or leaves the table null so that update shifts bit by bit. update
 * feeds bytes into chksum, reset restores the initial value, and getValue applies output
 * reflection and the final XOR.
 */
package com.caltenia.util;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.Checksum;

/** Calculate a cyclic redundancy check (CRC) for a byte sequence. A CRC is a
 * reasonably reliable method to detect transmission errors in computer messages. */
public class CRC implements Checksum {

   public static class Cfg {

      /**
       * Number of CRC bits; widthmask, topbit and the shifts by width - 8 all derive from it.
       */
      public int width;

      /**
       * The polynomial <b>without</b> the topmost 1 bit represented as integer,
       * i.e. without bit <code>width+1</code> (when the lowest bit is denoted bit 1).
       */
      public long polynomial;
      public long initialValue = 0;
      public boolean reflectInput = false;
      public boolean reflectOutput = false;
      public long finalXor = 0;
      public boolean disableTable = false;

      public Cfg(int width, long polynomial) {
         this(width, polynomial, 0L, false, false, 0);
      }

      public Cfg(int width, long polynomial, long initialValue) {
         this(width, polynomial, initialValue, false, false, 0);
      }

      public Cfg(int width, long polynomial, long initialValue, boolean reflectInput, boolean reflectOutput) {
         this(width, polynomial, initialValue, reflectInput, reflectOutput, 0);
      }

      public Cfg(int width, long polynomial, long initialValue, boolean reflectInput, boolean reflectOutput, long finalXor) {
         this.width = width;
         this.polynomial = polynomial;
         this.initialValue = initialValue;
         this.reflectInput = reflectInput;
         this.reflectOutput = reflectOutput;
         this.finalXor = finalXor;
      }

      public Cfg() {
      }

      /**
       * Width 16, polynomial 0x1021 and initial value 0xffff give "[CRC-16 0x1021 init 0xffff]".
       */
      @Override
      public String toString() {
         StringBuilder s = new StringBuilder(64);
         s.append("[CRC-").append(width).append(" 0x").append(Long.toHexString(polynomial));
         if (initialValue != 0)
            s.append(" init 0x").append(Long.toHexString(initialValue));
         if (reflectInput)
            s.append(" ref-in");
         if (reflectOutput)
            s.append(" ref-out");
         if (finalXor != 0)
            s.append(" xor 0x").append(Long.toHexString(finalXor));
         s.append(']');
         return s.toString();
      }

   }

   /**
    * Cache key holding only the inputs that shape the table, so configurations that differ in
    * initial value, output reflection or final XOR share one table.
    */
   private static final class TableCfg {

      private int width;
      private long poly;
      private boolean reflect;

      private TableCfg(Cfg cfg) {
         width = cfg.width;
         poly = cfg.polynomial;
         reflect = cfg.reflectInput;
      }

      @Override
      public boolean equals(Object o) {
         if (!(o instanceof TableCfg))
            return false;
         TableCfg c = (TableCfg) o;
         if (width == c.width && poly == c.poly && reflect == c.reflect)
            return true;
         else
            return false;
      }

      @Override
      public int hashCode() {
         int result = 23;
         result = result * 37 + width;
         result = result * 37 + (int) (poly ^ (poly >>> 32));
         result = result * 37 + (reflect ? 1 : 0);
         return result;
      }

   }

   private static final Map<TableCfg, long[]> cachedTables = new HashMap<TableCfg, long[]>();

   /**
    * Each entry is the remainder of one byte value placed in the top 8 bits and shifted through
    * the polynomial eight times. With reflection the byte is reversed before and the remainder
    * after, which fits the right-shifting update.
    */
   private static long[] precomputeTable(TableCfg cfg) {
      final long[] result = new long[256];
      final long topbit = 1L << (cfg.width - 1);
      // Mask of the lowest width bits: width 16 gives 0xFFFF.
      final long widthmask = -1L >>> (64 - cfg.width);

      for (int i = 0; i < 256; i++) {
         long r;
         long inbyte = i;

         if (cfg.reflect)
            inbyte = reflect(inbyte, 8);

         r = inbyte << (cfg.width - 8);
         for (int j = 0; j < 8; j++) {
            if ((r & topbit) != 0)
               r = (r << 1) ^ cfg.poly;
            else
               r <<= 1;
         }
         if (cfg.reflect)
            r = reflect(r, cfg.width);
         result[i] = r & widthmask;
      }

      return result;
   }

   private final Cfg cfg;
   private final long[] table;
   private final long widthmask;
   private long chksum;

   /**
    * With a table and reflected input, chksum is kept bit-reversed so that update can index by its
    * low byte and shift right.
    */
   private boolean storingReflectedChksum() {
      if (table != null && cfg.reflectInput)
         return true;
      else
         return false;
   }

   public CRC(Cfg cfg) {
      this.cfg = cfg;
      this.widthmask = -1L >>> (64 - cfg.width);
      if (!cfg.disableTable) {
         final TableCfg tableCfg = new TableCfg(cfg);
         long[] localTable;
         // Lookup and insert share one lock, so concurrent constructors never both compute and
         // store a table for the same key.
         synchronized (cachedTables) {
            localTable = cachedTables.get(tableCfg);
            if (localTable == null) {
               localTable = precomputeTable(tableCfg);
               cachedTables.put(tableCfg, localTable);
            }
         }
         this.table = localTable;
      } else {
         this.table = null;
      }
      reset();
   }

   @Override
   public final void reset() {
      chksum = cfg.initialValue & widthmask;
      if (storingReflectedChksum())
         chksum = reflect(chksum, cfg.width);
   }

   @Override
   public void update(int b) {

      // Only unsigned byte values are accepted; update(byte[], int, int) converts signed bytes
      // first.
      if (b < 0 || b > 255) {
         throw new IllegalArgumentException("Illegal byte value.");
      }

      if (table == null) {

         long x;

         // The bitwise path keeps chksum unreflected and reverses each input byte instead.
         if (cfg.reflectInput) {
            x = reflect(b, 8);
         } else {
            x = b;
         }

         long topbit = 1L << (cfg.width - 1);

         chksum ^= x << (cfg.width - 8);
         for (int i = 0; i < 8; i++) {
            if ((chksum & topbit) != 0)
               chksum = (chksum << 1) ^ cfg.polynomial;
            else
               chksum <<= 1;
         }

         chksum &= widthmask;

         return;
      }

      if (cfg.reflectInput) {
         long topbyte = chksum & 0xff;
         // In reflected form the low byte is combined with the input and the rest shifts right by
         // 8.
         chksum = table[(int) (topbyte ^ b)] ^ (chksum >>> 8);
      } else {
         long topbyte = (chksum >>> (cfg.width - 8)) & 0xff;
         // & binds tighter than ^, so only the shifted checksum is masked; table entries are
         // already within width.
         chksum = table[(int) (topbyte ^ b)] ^ (chksum << 8) & widthmask;
      }
   }

   @Override
   public void update(byte[] bytes, int off, int len) {
      for (int i = off; i < off + len; i++) {
         int b = bytes[i];
         // Maps signed bytes to 0..255, so -1 becomes 255.
         update(b < 0 ? b + 256 : b);
      }
   }

   public void update(byte[] bytes) {
      update(bytes, 0, bytes.length);
   }

   @Override
   public long getValue() {
      // Reflects only when the requested output form and the stored form differ, so a reflected
      // stored value is returned as is when reflectOutput is set.
      if (cfg.reflectOutput ^ storingReflectedChksum())
         return (reflect(chksum, cfg.width) ^ cfg.finalXor) & widthmask;
      else
         return (chksum ^ cfg.finalXor) & widthmask;
   }

   /**
    * Reverses the lowest b bits of value and leaves the higher bits unchanged; reflect(0b0001, 4)
    * is 0b1000.
    */
   private static long reflect(long value, int b) {

      long v = value, t = v;

      for (int i = 0; i < b; i++) {
         if ((t & 1) != 0)
            v |= (1L << (b - 1 - i));
         else
            v &= ~(1L << (b - 1 - i));
         t >>>= 1;
      }

      return v;
   }

}
