/*
 * Builds IFilter trees that accept or reject files by name from include and exclude pattern lists.
 * The make entry point combines an OR of the include patterns with an AND of inverted exclude
 * patterns. The And, Or and Not filters each reduce the incoming object to a plain name through
 * getFilename before asking their children. Because the children then receive a String, which
 * getFilename also accepts, these filters nest freely. Empty pattern lists collapse to
 * NULL_FILTER, which accepts everything.
 */
package com.tridium.install;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.IFilter;
import javax.baja.util.Lexicon;
import javax.baja.util.PatternFilter;

public class FilenameFilterUtil
{
    /**
     * Null or blank strings count as absent. With both given, a name passes only if it matches at
     * least one include pattern and no exclude pattern, so a name matching patterns in both lists
     * is rejected. With neither given, every name passes.
     */
    public static IFilter make(String include, String exclude)
    {
        IFilter result;

        if ((include == null) || (include.trim().length() == 0))
        {
            if ((exclude == null) || (exclude.trim().length() == 0))
            {
                result = NULL_FILTER;
            }
            else
            {
                result = makeExclude(exclude);
            }
        }
        else
        {
            if ((exclude == null) || (exclude.trim().length() == 0))
            {
                result = makeInclude(include);
            }
            else
            {
                result = makeAnd(new IFilter[] { makeInclude(include), makeExclude(exclude) });
            }
        }

        return result;
    }

    public static IFilter makeExclude(String pattern)
    {
        return makeExclude(PatternFilter.parseList(pattern));
    }

    public static IFilter makeExclude(String pattern, String delimiters)
    {
        return makeExclude(PatternFilter.parseList(pattern, delimiters));
    }

    /**
     * Inverts each parsed pattern and ANDs the results, so a name passes only when it matches none
     * of them. An empty list yields NULL_FILTER instead of reaching the And constructor, which
     * throws on empty arrays.
     */
    private final static IFilter makeExclude(IFilter[] filters)
    {
        if (filters.length == 0)
        {
            return NULL_FILTER;
        }

        IFilter[] excludes = new IFilter[filters.length];

        for (int i = 0; i < excludes.length; i++)
        {
            excludes[i] = makeInverse(filters[i]);
        }

        return makeAnd(excludes);
    }

    /**
     * A name passes when it matches at least one parsed pattern. If parsing yields no patterns,
     * the result accepts every name.
     */
    public static IFilter makeInclude(String pattern)
    {
        return makeOr(PatternFilter.parseList(pattern));
    }

    public static IFilter makeInclude(String pattern, String delimiters)
    {
        return makeOr(PatternFilter.parseList(pattern, delimiters));
    }

    public static IFilter makeInverse(IFilter filter)
    {
        return new NotFilenameFilter(filter);
    }

    /**
     * Empty input maps to NULL_FILTER because the Or constructor throws on an empty array. An
     * empty OR therefore accepts everything rather than nothing.
     */
    public static IFilter makeOr(IFilter[] filters)
    {
        if (filters.length == 0)
        {
            return NULL_FILTER;
        }
        else
        {
            return new OrFilenameFilter(filters);
        }
    }

    public static IFilter makeAnd(IFilter[] filters)
    {
        if (filters.length == 0)
        {
            return NULL_FILTER;
        }
        else
        {
            return new AndFilenameFilter(filters);
        }
    }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

    public static class AndFilenameFilter implements IFilter
    {
        /**
         * Stops at the first child that rejects, so later children are not consulted. The
         * extracted name, not the original object, is passed down.
         */
        public boolean accept(Object file)
        {
            String filename = getFilename(file);
            boolean result = true;

            for (int i = 0; result && (i < filters.length); i++)
            {
                result = filters[i].accept(filename);
            }

            return result;
        }

        public AndFilenameFilter(IFilter[] filters)
        {
            if ((filters == null) || (filters.length == 0))
            {
                throw new IllegalArgumentException();
            }
            else
            {
                // Keeps the caller's array itself, not a copy, so later changes to its elements
                // change how this filter behaves.
                this.filters = filters;
            }
        }

        private final IFilter[] filters;
    }

    private static class NullFilenameFilter implements IFilter
    {
        public boolean accept(Object file)
        {
            return true;
        }
    }

    public static class NotFilenameFilter implements IFilter
    {
        public boolean accept(Object file)
        {
            String filename = getFilename(file);

            return !invert.accept(filename);
        }

        public NotFilenameFilter(IFilter invert)
        {
            this.invert = invert;
        }

        private final IFilter invert;
    }

    public static class OrFilenameFilter implements IFilter
    {
        /**
         * Returns on the first child that accepts. A name that matches nothing is tried against
         * every child.
         */
        public boolean accept(Object file)
        {
            String filename = getFilename(file);
            boolean result = false;

            for (int i = 0; !result && (i < filters.length); i++)
            {
                result = filters[i].accept(filename);
            }

            return result;
        }

        public OrFilenameFilter(IFilter[] filters)
        {
            if ((filters == null) || (filters.length == 0))
            {
                throw new IllegalArgumentException();
            }
            else
            {
                this.filters = filters;
            }
        }

        private final IFilter[] filters;
    }


    /**
     * Accepts only a BIFile, FilePath or String. Anything else, including null because instanceof
     * is false for it, raises IllegalArgumentException, which propagates out of accept.
     */
    private final static String getFilename(Object file)
    {
        String result;

        if (file instanceof BIFile)
        {
            result = ((BIFile)file).getFileName();
        }
        else if (file instanceof FilePath)
        {
            result = ((FilePath)file).getName();
        }
        else if (file instanceof String)
        {
            result = (String)file;
        }
        else
        {
            throw new IllegalArgumentException("unrecognized file object");
        }

        return result;
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public static final Lexicon lex = Lexicon.make("platform");
    /**
     * Shared accept-all filter, returned whenever there is nothing to include or exclude.
     */
    public static final IFilter NULL_FILTER = new NullFilenameFilter();
}
