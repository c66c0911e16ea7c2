/*
 * Marks one record position as a page index and a slot within that page. It holds the page object
 * fetched through a PageManager, so reads, writes and timestamps go straight to that page. next
 * and prev step the position slot by slot and cross into neighbouring pages in the manager's ring
 * order. Positions are compared by page and slot only.
 */
package com.tridium.history.file.fixed;

import java.io.IOException;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;

public class RecordSpec
{
    // Page Index
    int pageIndex;

    // Record Index
    int recIndex;

    // used strictly for iteration for page crossing
    private PageManager pageman;
    /**
     * Page object for pageIndex, refetched by set only when the page index changes.
     */
    private Page page;
    private int recCount;

    public String toString()
    {
        return "rec:" + pageIndex +',' + recIndex;
    }

    /**
     * Equal when both point at the same page and slot, regardless of manager or loaded page.
     */
    public boolean equals(Object o)
    {
        if (o instanceof RecordSpec)
        {
            RecordSpec rs = (RecordSpec)o;
            return (rs.pageIndex == pageIndex && rs.recIndex == recIndex);
        }
        else return false;
    }

    /**
     * Fetching the page only on a page change keeps moves within one page from going back to the
     * manager.
     */
    public void set(int pageIndex, int recIndex)
            throws IOException
    {
        this.pageIndex = pageIndex;
        this.recIndex = recIndex;
        if (page == null || page.index != pageIndex)
        {
            page = pageman.getPage(pageIndex);
            recCount = page.getRecordCount();
        }
    }

    /**
     * Shares the source's page object rather than fetching it again.
     */
    public void copyFrom(RecordSpec src)
    {
        pageman  = src.pageman;
        pageIndex = src.pageIndex;
        recIndex = src.recIndex;
        recCount = src.recCount;
        page = src.page;
    }

    public BHistoryRecord getRecord(BHistoryRecord rec)
            throws IOException
    {
        page.read(recIndex, rec);
        return rec;
    }

    public void setRecord(BHistoryRecord rec)
        throws IOException
    {
        page.set(recIndex, rec);
    }

    public BAbsTime getTimestamp() throws IOException
    {
        return page.readTimestamp(recIndex);
    }

    /**
     * Within a page it returns true for any slot below getMaxRecords, filled or not. At the page
     * end it returns false and keeps the last slot when there is no next live page. Otherwise it
     * moves to slot 0 of that page and returns false if that page is empty.
     */
    public boolean next()
            throws IOException
    {
        recIndex++;
        if (recIndex == page.getMaxRecords())
        {
            int next = pageman.nextPage(pageIndex);
            if (next == -1)
            {
                recIndex--;
                return false;
            }
            else
            {
                pageIndex = next;
                try
                {
                    page = pageman.getPage(pageIndex);
                    recIndex = 0;
                    if (page.getRecordCount() == 0)
                    {
                        return false;
                    }
                    else return true;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    recIndex--;
                    pageIndex--;
                    return false;
                }
            }
        }
        else return true;
    }

    /**
     * At slot -1 it moves to the previous page, or wraps to the last page when already on the
     * first. It lands on that page's newest slot, e.g. first index 4 with 6 records gives slot 9,
     * and returns false if that page has no records.
     */
    public boolean prev()
            throws IOException
    {
        recIndex--;
        if (recIndex == -1)
        {
            int prev = pageman.previousPage(pageIndex);
            if (prev == -1)
            {
                // wrap around to the last page
                pageIndex = pageman.lastPage();
            }
            else
            {
                pageIndex = prev;
            }
            try
            {
                page = pageman.getPage(pageIndex);
                recIndex =  (page.getRecordCount() - 1) + page.getFirstIndex();
                if (page.getRecordCount() == 0)
                {
                    return false;
                }
                else return true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                recIndex++;
                pageIndex++;
                return false;
            }
        }
        else return true;
    }

    //////////////////////////////////////////////////////////////////////////
    // Construction
    //////////////////////////////////////////////////////////////////////////

    private final void resetIndices()
    {
        pageIndex = recIndex = -1;
    }

    /**
     * Leaves the position at -1,-1 with no page until set is called.
     */
    public RecordSpec(PageManager pageman)
    {
        resetIndices();
        this.pageman     = pageman;
    }

    /**
     * Positions the spec and loads its page at once.
     */
    public RecordSpec(PageManager pageman, int pageIndex, int recIndex)
            throws IOException
    {
        resetIndices();
        this.pageman = pageman;
        set(pageIndex, recIndex);
    }
}
