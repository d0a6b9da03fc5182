/*
 * Collects writes at arbitrary addresses into fixed-size pages, creating each page the first time
 * it is touched and prefilling it with the initial value. The pages are then handed back in
 * ascending page-number order, and address ranges never written have no page at all.
 */
package com.cylalio.vmmanager.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class PageBufferManager {
  public class Page implements Comparable<Page> {
    private int mNumber;
    private byte[] mPageData;

    private Page(int pageNumber, int pageSize, byte initialValue) {
      mNumber = pageNumber;
      mPageData = new byte[pageSize];
      for (int i = 0; i < pageSize; ++i)
        mPageData[i] = initialValue;
    }

    /**
     * Performs no bounds check beyond the array's own, so the caller keeps pageOffset plus count
     * within the page, as PageBufferManager.write does.
     */
    public void write(int pageOffset, byte[] buffer, int offset, int count) {
      for (int i = 0; i < count; ++i)
        mPageData[pageOffset++] = buffer[offset++];
    }

    /**
     * Returns the page's own array, so changes made through it alter the page.
     */
    public byte[] getData() {
      return mPageData;
    }

    public int getNumber() {
      return mNumber;
    }

    public int compareTo(Page page) {
      return mNumber - page.mNumber;
    }

    public boolean equals(Object obj) {
      try {
        if (compareTo((Page)obj) != 0)
          return false;
        return true;
      } catch (ClassCastException ex) {
        return false;
      }
    }
  }

  private Hashtable<Integer, Page> mPageTable;
  private int mPageSize;
  private byte mInitialValue;

  public PageBufferManager(int pageSize, byte initialValue) {
    mPageTable = new Hashtable<Integer, Page>();
    mPageSize = pageSize;
    mInitialValue = initialValue;
  }

  /**
   * Splits a write at page boundaries, e.g. with page size 256, 10 bytes at address 250 become 6
   * bytes at offset 250 of page 0 and 4 bytes at offset 0 of page 1.
   */
  public void write(int address, byte[] buffer, int offset, int count) {
    while (count > 0) {
      Integer pageNumber = new Integer(address / mPageSize);
      Page page = mPageTable.get(pageNumber);
      if (page == null) {
        page = new Page(pageNumber, mPageSize, mInitialValue);
        mPageTable.put(pageNumber, page);
      }

      int pageOffset = address % mPageSize;
      int writeCount = mPageSize - pageOffset;
      if (count < writeCount)
        writeCount = count;
      page.write(pageOffset, buffer, offset, writeCount);
      address += writeCount;
      offset += writeCount;
      count -= writeCount;
    }
  }

  public List<Page> getSortedPageList() {
    List<Page> list = new ArrayList<Page>(mPageTable.values());
    Collections.sort(list);
    return list;
  }
}
