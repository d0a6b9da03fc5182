/*
 * Formats integers as fixed-width upper-case hex and prints hex dumps. The toHexString overloads
 * take each nibble from most to least significant with a shift and a mask, so output keeps leading
 * zeros and negative values show their two's-complement bits. dump writes rows ending at multiples
 * of sixteen bytes as hex plus a column showing letters and digits as themselves and other bytes
 * as dots, with an optional running address before each row. The short and int array dumps put
 * eight or four values on a line.
 */
package com.cylalio.vmmanager.util;

import java.io.PrintStream;

public class Hex {
   private static final char[] ASCII_HEX_CHARS = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

   public static String toHexString(byte b) {
      char[] chars = new char[2];
      // Masking after the shift drops the sign bits copied in by >>, so (byte)-1 gives "FF" and
      // the index stays within 0 to 15.
      chars[0] = ASCII_HEX_CHARS[(b >> 4) & 0x000F];
      chars[1] = ASCII_HEX_CHARS[b & 0x000F];
      return new String(chars);
   }
   public static String toHexString(short s) {
      char[] chars = new char[4];
      chars[0] = ASCII_HEX_CHARS[(s >> 12) & 0x000F];
      chars[1] = ASCII_HEX_CHARS[(s >> 8) & 0x000F];
      chars[2] = ASCII_HEX_CHARS[(s >> 4) & 0x000F];
      chars[3] = ASCII_HEX_CHARS[s & 0x000F];
      return new String(chars);
   }
   public static String toHexString(int i) {
      char[] chars = new char[8];
      chars[0] = ASCII_HEX_CHARS[(i >> 28) & 0x0000000F];
      chars[1] = ASCII_HEX_CHARS[(i >> 24) & 0x0000000F];
      chars[2] = ASCII_HEX_CHARS[(i >> 20) & 0x0000000F];
      chars[3] = ASCII_HEX_CHARS[(i >> 16) & 0x0000000F];
      chars[4] = ASCII_HEX_CHARS[(i >> 12) & 0x0000000F];
      chars[5] = ASCII_HEX_CHARS[(i >>  8) & 0x0000000F];
      chars[6] = ASCII_HEX_CHARS[(i >>  4) & 0x0000000F];
      chars[7] = ASCII_HEX_CHARS[i & 0x0000000F];
      return new String(chars);
   }
   public static String toHexString(long l) {
      char[] chars = new char[16];
      // The shift is done on the long before the cast, so the top nibbles survive: for
      // 0x1234567800000000L, chars[0] is '1'.
      chars[0] = ASCII_HEX_CHARS[(int)(l >> 60) & 0x0000000F];
      chars[1] = ASCII_HEX_CHARS[(int)(l >> 56) & 0x0000000F];
      chars[2] = ASCII_HEX_CHARS[(int)(l >> 52) & 0x0000000F];
      chars[3] = ASCII_HEX_CHARS[(int)(l >> 48) & 0x0000000F];
      chars[4] = ASCII_HEX_CHARS[(int)(l >> 44) & 0x0000000F];
      chars[5] = ASCII_HEX_CHARS[(int)(l >> 40) & 0x0000000F];
      chars[6] = ASCII_HEX_CHARS[(int)(l >> 36) & 0x0000000F];
      chars[7] = ASCII_HEX_CHARS[(int)(l >> 32) & 0x0000000F];
      chars[8] = ASCII_HEX_CHARS[(int)(l >> 28) & 0x0000000F];
      chars[9] = ASCII_HEX_CHARS[(int)(l >> 24) & 0x0000000F];
      chars[10] = ASCII_HEX_CHARS[(int)(l >> 20) & 0x0000000F];
      chars[11] = ASCII_HEX_CHARS[(int)(l >> 16) & 0x0000000F];
      chars[12] = ASCII_HEX_CHARS[(int)(l >> 12) & 0x0000000F];
      chars[13] = ASCII_HEX_CHARS[(int)(l >>  8) & 0x0000000F];
      chars[14] = ASCII_HEX_CHARS[(int)(l >>  4) & 0x0000000F];
      chars[15] = ASCII_HEX_CHARS[(int)(l & 0x0000000F)];
      return new String(chars);
   }

   public static void dump(int address, byte[] bytes, int offset, int count, PrintStream stream) {
      StringBuffer asciiString = new StringBuffer();

      // Count is clipped to the bytes after offset, so offset 10 with count 100 on a 20-byte array
      // dumps only 10 bytes.
      if ((count + offset) > bytes.length) {
         count = bytes.length - offset;
      }

      // An address of -1 means no address column. Any other value is printed before the first row
      // and then advances by 16 per row.
      if (address != -1) {
         stream.print(toHexString(address) + ' ');
         address += 16;
      }
      int i = offset;
      char c;
      while (i < offset + count) {
         // The mask gives the unsigned value, so bytes 0x80 to 0xFF are tested as chars 128 to 255
         // rather than as sign-extended values.
         c = (char)(bytes[i] & 0x00FF);
         stream.print(toHexString(bytes[i++]) + ' ');
         if (Character.isLetterOrDigit(c)) {
            asciiString.append(c);
         }
         else {
            asciiString.append('.');
         }
         // Rows break on multiples of 16 in the array, not counted from offset, so offset 4 gives
         // a first row of only 12 bytes.
         if (i%16 == 0) {
            stream.println("  " + asciiString);
            asciiString.delete(0, asciiString.length());
            // print the address of the next line if requested and bytes remain
            if (i < offset + count && address != -1) {
               stream.print(toHexString(address) + ' ');
               address += 16;
            }
         }
      }

      // Since dumps that trail off the end need to
      // fill in the spaces where a byte would have
      // printed.
      if (i%16 != 0) {
         // Pads three spaces per missing byte so the character column lines up. With 20 bytes from
         // offset 0, i ends at 20 and twelve pads are printed.
         while (i++%16 != 0) {
            stream.print("   ");
         }
         stream.println("  " + asciiString);
      }
   }

   public static void dump(byte[] bytes, PrintStream stream) {
      dump(-1, bytes, 0, bytes.length, stream);
   }
   public static void dump(byte[] bytes) {
      dump(-1, bytes, 0, bytes.length, System.out);
   }

   public static void dump(short[] shorts) {
      int i = 0;
      while (i < shorts.length) {
         System.out.print(toHexString(shorts[i++]) + " ");
         if (i%8 == 0) {
            System.out.println();
         }
      }
      if (i%8 != 0) {
         System.out.println();
      }
   }

   public static void dump(int[] ints) {
      int i = 0;
      while (i < ints.length) {
         System.out.print(toHexString(ints[i++]) + " ");
         if (i%4 == 0) {
            System.out.println();
         }
      }
      if (i%4 != 0) {
         System.out.println();
      }
   }
}
