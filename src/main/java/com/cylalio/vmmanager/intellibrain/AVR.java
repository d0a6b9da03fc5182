/*
 * Describes one AVR microcontroller as an immutable set of values: chip identity, memory sizes and
 * serial and parallel programming parameters. Instances come only from the two static
 * getDeviceObject factories. One looks a part up by numeric id. The other packs a three-byte
 * signature into an int and maps it onto an id. Both return null for anything unrecognised, and
 * signatureEquals lets a caller check bytes read back from a chip against a descriptor.
 */
package com.cylalio.vmmanager.intellibrain;

public class AVR {
    /**
     * Acts as the switch key in getDeviceObject(int), and the signature lookup resolves to this
     * same id.
     */
    public final static int ATMEGA128 = 0xb2;

    /**
     * Every field is final and assigned once in the constructor, so a descriptor never changes
     * after creation.
     */
    public final int mDeviceId;
    public final int mDeviceRevision;

    /**
     * Held as unsigned values from 0 to 255 so they compare directly against masked bytes in
     * signatureEquals.
     */
    public final int mSignature1;
    public final int mSignature2;
    public final int mSignature3;

    public final int mRamSize;

    public final int mFlashSize;
    public final int mEepromSize;

    public final int mFuseBytes;
    public final int mLockBytes;

    //serial programming instruction bytes
    public final boolean mSerFProg;
    public final boolean mSerLProg;
    public final boolean mSerFLRead;
    public final boolean mCommonLFR;

    //serial download parameters
    public final boolean mSerMemProg;
    public final int mFlashPageSize;
    public final int mEepromPageSize;
	public final boolean mSelfTimed;

    //parallel programming instruction bytes
    public final boolean mFullPar;

    //polling byte
    public final boolean mPolling;
    public final int mFPol;
    public final int mEPol1;
    public final int mEPol2;

    //par downld parms
    public final String mDeviceName;

    public final int mSignalPAGEL;
    public final int mSignalBS2;

	/**
	 * Every argument is positional and many share a type, so the order in getDeviceObject must
	 * match this list exactly; swapping two ints or two booleans still compiles.
	 */
	protected AVR( final int deviceId    
                  ,final int deviceRevision    
                  ,final int signature1     
                  ,final int signature2
                  ,final int signature3
                  ,final int ramSize      
                  ,final int flashSize    
                  ,final int eepromSize   
                  ,final int fuseBytes    
                  ,final int lockBytes    
                  ,final boolean serFProg      
                  ,final boolean serLProg      
                  ,final boolean serFLRead     
                  ,final boolean commonLFR     
                  ,final boolean serMemProg    
                  ,final int flashPageSize  
                  ,final int eepromPageSize 
                  ,final boolean selfTimed     
                  ,final boolean fullPar       
                  ,final boolean polling       
                  ,final int fPol        
                  ,final int ePol1       
                  ,final int ePol2       
                  ,final String deviceName     
                  ,final int signalPAGEL    
                  ,final int signalBS2      
            )
    {
        mDeviceId =  deviceId ;
        mDeviceRevision =  deviceRevision ;
        mSignature1 =  signature1 ;
        mSignature2 = signature2;
        mSignature3 = signature3;
        mRamSize =  ramSize ;
        mFlashSize =  flashSize ;
        mEepromSize =  eepromSize ;
        mFuseBytes =  fuseBytes ;
        mLockBytes =  lockBytes ;
        mSerFProg =  serFProg ;
        mSerLProg =  serLProg ;
        mSerFLRead =  serFLRead ;
        mCommonLFR =  commonLFR ;
        mSerMemProg =  serMemProg ;
        mFlashPageSize =  flashPageSize ;
        mEepromPageSize =  eepromPageSize ;
        mSelfTimed =  selfTimed ;
        mFullPar =  fullPar ;
        mPolling =  polling ;
        mFPol =  fPol ;
        mEPol1 =  ePol1 ;
        mEPol2 =  ePol2 ;
        mDeviceName =  deviceName ;
        mSignalPAGEL =  signalPAGEL ;
        mSignalBS2 =  signalBS2 ;
    }

    public boolean signatureEquals( final byte[] signature )
    {
        // The length test runs first and short-circuits, so an array of any other length returns
        // false without being indexed.
        if( signature.length == 3 &&
			(signature[0] & 0xff) == mSignature1 && (signature[1] & 0xff) == mSignature2 && (signature[2] & 0xff) == mSignature3 )
        {
			return true;
		}
        return false;
    }

    /**
     * Builds a new descriptor on every call rather than returning a shared one.
     */
    public static AVR getDeviceObject( final int deviceId )
    {
        // @formatter:off
        switch( deviceId )
        {
            case ATMEGA128: return new AVR(
                    deviceId,  //    deviceId
                    1,     //    deviceRevision
                    0x1e,  //    signature1
                    0x97,  //    signature2
                    0x02,  //    signature3
                    4096,  //    ramSize
                    128 * 1024,  //    flashSize
                    4 * 1024,  //    eepromSize
                    3,     //    fuseBytes
                    1,     //    lockBytes
                    true, // serFProg
                    true, // serLProg
                    true, // serFLRead
                    false, // commonLFR
                    true, // serMemProg
                    256,   // flashPageSize
                    8,     // eepromPageSize
                    true, // selfTimed
                    true, // fullPar
                    true, // polling
                    0xff,  // fPol
                    0xff,  // ePol1
                    0xff,  // ePol2
                    "ATmega128",  // deviceName
                    0xd7,  // signalPAGEL
                    0xa0 // signalBS2
            );
            // Callers must null-check, since any id other than ATMEGA128 lands here.
            default: return null;
        }
        // @formatter:on
    }

    public static AVR getDeviceObject( final byte[] signature )
    {
        // Uses only the first three bytes, so any later bytes are ignored; for example 0x1e, 0x97,
        // 0x02 pack into 0x1e0000 + 0x9700 + 0x02 = 0x1e9702.
        final int key = ((signature[0] & 0xff) << 16)
                      + ((signature[1] & 0xff) << 8)
                      + (signature[2] & 0xff);

        switch( key )
        {
        case 0x1e9702:
            // Delegates to the id lookup so the device values are written in only one place.
            return getDeviceObject( ATMEGA128 );
        default:
            return null;
        }
    }
}
