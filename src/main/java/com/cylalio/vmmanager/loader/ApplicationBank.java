package com.cylalio.vmmanager.loader;

/**
 * A named address range that application code or data can be loaded into, with inclusive start and
 * end addresses.
 */
public class ApplicationBank
{
    public final static int RAM   = 1;
    public final static int FLASH = 2;
    
    private String mName;
    private int mType;
    private int mStartAddress;
    private int mEndAddress;
    
    /**
     * Create a new ApplicationBank object.
     * 
     * @param name  Name of the bank.
     * @param type  Type of the bank, either RAM or FLASH.
     * @param start Starting address of the bank.
     * @param end   Address of the last byte in the bank.
     */
    public ApplicationBank(String name, int type, int start, int end)
    {
        mName = name;
        mType = type;
        mStartAddress = start;
        mEndAddress   = end;
    }
    
    /**
     * Returns RAM or FLASH as passed to the constructor; the value is not checked.
     */
    public int getType()
    {
    	return mType;
    }
    
    /**
     * Return the address of the first memory location in this bank.
     * 
     * @return The address of the first memory location in this bank.
     */
    public int getStartAddress()
    {
        return mStartAddress;
    }
    
    /**
     * Return the size of this bank in bytes.
     * 
     * @return The size of this bank in bytes.
     */
    public int getSize()
    {
        // End is inclusive, so the size adds one: start 0x8000 and end 0xFFFF give 0x8000 bytes.
        return mEndAddress - mStartAddress + 1;
    }
    
    /**
     * Return the address of the last memory location in this bank.
     * 
     * @return The address of the last memory location in this bank.
     */
    public int getEndAddress()
    {
        return mEndAddress;
    }
    
    /**
     * Return a string representation of this bank.
     * 
     * @return The name of the application bank.
     */
    public String toString()
    {
        return mName;
    }
}
