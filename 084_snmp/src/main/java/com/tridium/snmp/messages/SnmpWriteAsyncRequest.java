/*
 * Carries one value to be written through a proxy extension's doWrite when run. Identity is the
 * proxy, not the value: hashCode is the proxy's hash taken at construction, equals compares proxy
 * references, and the coalesce key is the request itself. Two pending writes to the same proxy
 * therefore share a key, and coalesce hands back the newer request so the later value replaces the
 * earlier one.
 */
package com.tridium.snmp.messages;

import com.tridium.snmp.point.BSnmpProxyExt;

import javax.baja.status.BStatusValue;
import javax.baja.util.ICoalesceable;

public class SnmpWriteAsyncRequest implements Runnable, ICoalesceable
{
    public SnmpWriteAsyncRequest(BSnmpProxyExt proxyExt, BStatusValue out)
    {
        // Taken once from the proxy so that hashCode agrees with equals, which also goes by the
        // proxy alone.
        hashCode = proxyExt.hashCode();
        this.proxyExt = proxyExt;
        this.out = out;
    }

    //////////////////////////////////////////////////////////////////////////
    // Runnable implementation
    //////////////////////////////////////////////////////////////////////////
    public void run()
    {
        if (proxyExt != null)
            proxyExt.doWrite(out);
    }

    //////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////
    public int hashCode()
    {
        return hashCode;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof SnmpWriteAsyncRequest)
        {
            SnmpWriteAsyncRequest that = (SnmpWriteAsyncRequest) obj;
            // Reference comparison: two requests carrying different values are still equal when
            // they target the same proxy object.
            return proxyExt == that.proxyExt;
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////
    // ICoalesceable
    //////////////////////////////////////////////////////////////////////////
    public Object getCoalesceKey()
    {
        return this;
    }

    public ICoalesceable coalesce(ICoalesceable that)
    {
        return that;  // no coalescing, just use the new request
    }

    //////////////////////////////////////////////////////////////////////////
    // Object override
    //////////////////////////////////////////////////////////////////////////
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SnmpWriteAsyncRequest (").append("proxyExt=").append(proxyExt);
        sb.append(", writeValue=").append(out).append(")");
        return sb.toString();
    }

    //////////////////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////////////////
    protected int hashCode;
    protected BSnmpProxyExt proxyExt;
    protected BStatusValue out;
}
