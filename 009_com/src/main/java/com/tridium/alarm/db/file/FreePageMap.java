/*
 * Tracks which pages are free with one bit per page, byte i bit j standing for page i*8+j; a set
 * bit means in use, a clear bit free. pageCount is the number of pages tracked, while pageMask
 * grows in whole bytes, so the last byte may hold unused bits. Newly added bytes are zero, so
 * added pages start free, and setFree grows the map when given a page past the end.
 */
package com.tridium.alarm.db.file;

public class FreePageMap
{
  public int getPageCount() { return pageCount; }
  /**
   * Counts clear bits in all full bytes, then only the tracked bits of the last: with pageCount 10
   * that is 8 bits of byte 0 and 2 of byte 1.
   */
  public int getFreeCount() 
  {
    if (pageCount == 0) return 0;
    
    int count = 0;
    int sz = pageMask.length-1;
    
    for (int i=0; i<sz; i++)
    {
      int mask = pageMask[i];
      int testMask = 0x01;
      for (int j=0; j<8; j++)
      {
        if ((mask & testMask) == 0)
        {
          count++;
        }
        testMask = testMask << 1;
      }
    }

    int remaining = pageCount - (pageMask.length-1)*8;
    int finalMask = pageMask[pageMask.length-1];
    int testMask = 0x01;
    for (int i=0; i<remaining; i++)
    {
      if ((finalMask & testMask) == 0)
      {
        count++;
      }
      testMask = testMask << 1;
    }

    return count;
  }

  public int getFreePage()
  {
    if (pageCount == 0) return -1;
    
    int sz = pageMask.length;
    
    for (int i=0; i<sz; i++)
    {
      int mask = pageMask[i] & 0xFF;
      // Skips bytes whose eight bits are all set; the first clear bit gives the lowest free page,
      // e.g. byte 1 bit 3 is page 11.
      if ((mask ^ 0xFF) != 0)
      {
        int bitMask = 0x01;
        for (int j=0; j<8; j++)
        {
          if ((mask & bitMask) == 0)
          {
            return i*8 + j;
          }
          bitMask = bitMask << 1;
        }
      }
      
    }
    
    return -1;
  }

  public boolean isFree(int page)
  {
    int index = page/8;
    if (index >= pageCount)
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    boolean result = false;
    if ((pageMask[index] & BIT_MASKS[page-index*8]) == 0)
    {
      result = true;
    }
    return result;
  }

  public void setFree(int page, boolean free)
  {
    if (page >= pageCount)
    {
      // E.g. pageCount 10 and page 12 add 3 pages, making pageCount 13 within the existing two
      // bytes.
      addFreePages(page-pageCount+1);
    }
    int index = page/8;
    int mask = BIT_MASKS[page-index*8];
    if (free)
    {
      // Cast back to byte since the bit operations produce an int.
      pageMask[index] = (byte) (pageMask[index] & ~mask);
    }
    else
    {
      pageMask[index] = (byte) (pageMask[index] |  mask);
    }
  }

  public void addFreePages(int numPages)
  {
    if (numPages < 0)
    {
      throw new IllegalArgumentException("Invalid add count: " + numPages);
    }
    if (pageMask == null)
    {
      // Rounds up to whole bytes: 10 pages need 2.
      int sz = numPages/8;
      if ((numPages % 8) != 0) sz++;
      pageMask = new byte[sz];
      pageCount = numPages;
      return;
    }
    else
    {
      // Unused bits in the last byte are taken first: pageCount 10 in two bytes plus 10 pages uses
      // 6 spare bits, then one new byte holds the other 4, giving pageCount 20.
      int avail = (pageMask.length*8)-pageCount;
      if (avail != 0)
      {
        int amount = (avail>numPages) ? numPages : avail;
        pageCount += amount;
        numPages -= amount;
      }
      if (numPages == 0) return; 

      int sz = numPages/8;
      if ((numPages % 8) != 0) sz++;
      int curSz = pageMask.length;
      
      byte[] newData = new byte[curSz + sz];
      
      System.arraycopy(pageMask, 0, newData, 0, curSz);
      
      pageMask = newData;
      pageCount += numPages;
    }
  }

  /**
   * Size of the bitmap in bytes; pageMask stays null until the first addFreePages.
   */
  public int getSizeInBytes()
  {
    return pageMask.length;
  }

  public void dump()
  {
    if (pageCount == 0) return;
    
    int count = 0;
    int sz = pageMask.length-1;
    
    for (int i=0; i<sz; i++)
    {
      int mask = pageMask[i];
      int testMask = 0x01;
      for (int j=0; j<8; j++)
      {
        if ((mask & testMask) == 0)
        {
          System.out.println("" + count++ + ") free");
        }
        else
        {
          System.out.println("" + count++ + ") in use");
        }
        testMask = testMask << 1;
      }
    }

    int remaining = pageCount - (pageMask.length-1)*8;
    int finalMask = pageMask[pageMask.length-1];
    int testMask = 0x01;
    for (int i=0; i<remaining; i++)
    {
      if ((finalMask & testMask) == 0)
      {
        System.out.println("" + count++ + ") free");
      }
      else
      {
        System.out.println("" + count++ + ") in use");
      }
      testMask = testMask << 1;
    }
  }

  private byte[]  pageMask;
  private int pageCount;

  public FreePageMap()
  {
    this.pageCount = 0;
    this.pageMask = null;
  }

  private static final int[]     BIT_MASKS =  new int[] { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };
}
