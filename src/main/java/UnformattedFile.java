/*
 * Reads a binary file of records, each framed by a four-byte little-endian unsigned length before
 * and after its bytes. A caller first calls readRecord or skipRecord, which loads one record into
 * a buffer and resets the cursor. readInteger, readReal, readString and their array forms then
 * take bytes from that buffer through getByte, which throws once the record is used up. Both
 * loaders keep a record count, readRecord also keeps a word offset, and a static debug flag gates
 * all output from type.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.jar.JarFile;

public class UnformattedFile extends DataInputStream 
{
  /**
   * Byte count of the record now in the buffer; it stays 0 until the first record is loaded, so
   * any read before that throws in getByte.
   */
  int recordLength;
  /**
   * Static, so setDebug on any instance turns tracing on or off for all of them.
   */
  static boolean debug = false;
  byte[] record;
  /**
   * Index of the next unread byte in record, reset to 0 each time a record is loaded.
   */
  int currentCounter;
  /**
   * Number of records read or skipped so far, used only in messages.
   */
  int currentRecord = 0; 
  /**
   * Running offset in four-byte words, counting each record's body plus its two length markers;
   * skipRecord leaves it unchanged.
   */
  int whereInFile = 0;

public static void main(String[] args) 
  {
        
    System.out.println("  Hello, UnformattedFile");
        
    try {
      // Any failure is passed to type, so it only appears when debug is on.
      new UnformattedFile("UnformattedFilef001");
    }
    catch (Exception e) {
      type(e.toString());
    }
        
  }
  
  public UnformattedFile(String name) 
  throws FileNotFoundException, IOException
  {
    super(new FileInputStream(name));
    type(" Opened UnformattedFile: " + name);    
  }

  public UnformattedFile(String name, JarFile jar) 
  throws FileNotFoundException, IOException
  {
    super(jar.getInputStream(jar.getJarEntry(name)));
  
    type(" Opened UnformattedFile: " + name);
  }
  
  public int readRecord(int length) 
  throws IOException 
  {
    currentRecord++;
    // Leading length marker; with length 0 no comparison is made, and otherwise a mismatch only
    // logs a warning.
    int leadingLength = readLength(length);
    if(debug) System.out.println(" Record " + currentRecord + " length is " + leadingLength + " beginning at position " + whereInFile);
    // Example: a 40-byte record starting at word 0 moves the offset to 40/4 + 2 = 12; integer
    // division drops any remainder for lengths not divisible by four.
    whereInFile = whereInFile + (leadingLength/4) + 2; //add 2 for end and beginning of record indicators
    
    record = new byte[leadingLength];
    readFully(record,0,leadingLength);
    
    // The trailing marker is read to move past it; a mismatch with the leading length only logs a
    // warning here, not an exception as in skipRecord.
    readLength(leadingLength);
    
    currentCounter = 0;
    recordLength = leadingLength;
    
    return leadingLength;
  }
  
  public int readInteger() throws IOException {
    
    int sum = 0;
    int mult = 1;
    byte b;
    int n = 0;

    type(" Integer bytes; ");
            
    // Bytes are little-endian and unsigned: bytes 1, 1, 0, 0 give 1 + 1*256 = 257, and a negative
    // byte is lifted by 256 first; four bytes of 255 overflow int and wrap to -1.
    for(int i=0;i<4;i++) {
      b = getByte();
      type(" " + b);
      if(b<0) {
        n = b+256;
      }
      else {
        n = b;
      }
      sum = sum + n*mult;
      mult = mult*256;
    }
        
        
    type(" ");
    type("read int " + sum);
        
    return sum;
        
  }
  
  public int[] readIntegers(int count) 
  throws IOException {
    
    int[] rval = new int[count];
    type(" Reading " + count + " integers");
        
    for(int i=0;i<count;i++) {
      rval[i] = readInteger();
    }
        
    return rval;
        
  }
  
  public double readReal() throws IOException {
    
    double sum = 0;
    double mult = 0;
    byte b3;
    byte b2;
    byte b1;
    byte b0;

    b0 = getByte();
    b1 = getByte();
    b2 = getByte();
    b3 = getByte();
    type(b0 + " " + b1 + " " + b2 + " " + b3);
    // Four zero bytes return 0.0 before any scaling.
    boolean nonZeroFound = false;
    if(b0!=0) nonZeroFound = true;
    if(b1!=0) nonZeroFound = true;
    if(b2!=0) nonZeroFound = true;
    if(b3!=0) nonZeroFound = true;
    if(!nonZeroFound) { 
      type(" real is " + sum);
      return sum;
    }

    type(" Real bytes: ");
        
    int n = 0;
    if(b0<0) {
      n = b0+256;
    }
    else {
      n = b0;
    }
    sum = n;
    type(" " + n);
        
    int n2 = 0;
    if(b1<0) {
      n2 = b1+256;
    }
    else {
      n2 = b1;    
    }
    sum = sum + n2*256;
    type(" " + n2);

    n = 0;
    if(b2<0) {
      n = b2+256;
    }
    else {
      n = b2;    
    }
    sum = sum + n*65536;
    type(" " + n);

    double a = 2;
    // Only when the third byte is below 128 is 8388608 added and the scale halved to 1; otherwise
    // the scale stays 2.
    if(n<128) {
      sum = sum + 8388608;
      a = a/2;
    }

    int n4 = 0;
    double sign = 1.0;
    // Worked example: bytes 0, 0, 0, 65 give sum 8388608 and a = 1 above, then a = 4^(65-75), so
    // the result is 8388608 * 4^-10 = 8.0; a negative fourth byte instead flips the sign and uses
    // exponent 53 - n4 on its magnitude.
    if(b3 < 0) {
      n4 = - b3;
      sign = -1.0;
      double q = 4.0;
      a = a*Math.pow(q,53-n4);
    }
    else {  
      n4 = b3;
      double p = 4.0;
      a = a*Math.pow(p,n4-75);
    }
    type(" " + n4);
    
    sum = sum*a*sign;
    
    type(" real is " + sum);
        
    return sum;
        
  }

  public double[] readReals(int count) 
  throws IOException {
    
    double[] rval = new double[count];
    
    type(" count is " + count);
    
    for(int i=0;i<count;i++) {
    type(" reading " + i);
      rval[i] = readReal();
    }
        
    return rval;
        
  }

  static void type(String s) {
    
    if(debug) {
      System.out.print("UnformattedFile message: ");
      System.out.println(s);
    }
      
  }
  
  public String readString(int length) 
  throws IOException 
  {
    
    StringBuffer sb = new StringBuffer(length);
    
    for(int i=0;i<length;i++) {
      // Each byte becomes one char by a plain cast, with no charset decoding.
      sb.append((char)getByte());
    }
    
    type(sb.toString());
    
    return sb.toString();
    
  }
  
  /**
   * Assembles a four-byte little-endian unsigned value straight from the stream rather than the
   * record buffer; when length is nonzero and differs, it only reports through type and still
   * returns the value read.
   */
  private int readLength(int length) 
  throws IOException 
  {
    int length2 = 0;
    byte b0 = 0;
    int mult = 1;
    
    for(int i=0;i<4;i++) {
      // DataInputStream.readByte throws EOFException if the stream ends inside the marker.
      b0 = readByte();
      if(b0<0) {
        length2 = length2 + (b0+256)*mult;
      }
      else {
        length2 = length2 + b0*mult;
      }
      mult = mult*256;    
    }
    
    if(length!=0 && length2!=length) {
      type(" WARNING! For Record " + currentRecord + ", disagreement between requested " + length + ", and read " + length2);
    }
    
    return length2;
    
  }
  
  private byte getByte() throws IOException {
    
    // Checked before indexing, so reading past the record raises an IOException naming the record
    // length.
    if(currentCounter+1>recordLength) 
    throw new IOException("Requested a byte beyond the length: " + recordLength);
    
    return record[currentCounter++];
    
  }
  
  public int getRecordLength() {
    return recordLength;
  }

/**
 * Sets the static flag, affecting every instance.
 */
public void setDebug(boolean b) {
  debug = b;
}

  /**
   * Loads the record into the buffer and resets the cursor just as readRecord does, so its values
   * can still be read afterwards.
   */
  public int skipRecord(int length) throws IOException {
    
    currentRecord++;
    int leadingLength = readLength(length);
    type(" Record " + currentRecord + " length is " + leadingLength);
    
    record = new byte[leadingLength];
    readFully(record,0,leadingLength);
    
    int trailingLength = readLength(leadingLength);
 
    // Here a trailing marker that differs from the leading one aborts with an exception, before
    // the cursor and length are reset.
    if(leadingLength!=trailingLength) throw new IOException("End of record length not same as beginning (" + 
                                    leadingLength + "," + trailingLength);
    
    currentCounter = 0;
    recordLength = leadingLength;
    
    return leadingLength;
  }

  //Just a junk routine for now.  DReal is 64 bits.
  public double readDReal() throws IOException {

    double sum = 0;
    
    for(int i=0;i<8;i++) {
      int b = getByte();
      if(b<0) {
        b = b+256;
      }
      sum = sum/256 + b;
      System.out.println(" " + i + " " + b + " tot " + sum);
    }
    
    
    return sum;
    
  }

} // end of class UnformattedFile
