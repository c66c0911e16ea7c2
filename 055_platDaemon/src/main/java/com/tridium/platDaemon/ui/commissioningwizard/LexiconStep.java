/*
 * Offers a multi-select list of lexicon locales and keeps the wizard model's lexLocalesToInstall
 * in step with the selection. The Model gathers locale names once, at construction, from the local
 * lexicon directory and the registry, sorts them and wraps each in a LexiconSourceModel. enter()
 * turns the model's chosen locales into list indexes and selects them. exit() rebuilds the model's
 * list from the current selection.
 */
package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platform.ui.util.LabelUtil;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.registry.LexiconInfo;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.PatternFilter;

public class LexiconStep
    extends CommissioningWizardStep
{

    public LexiconStep(CommissioningWizardModel wizardModel)
    {
        super(wizardModel);

        BWidget header =
            LabelUtil.makeLabel(getLexiconText("CommissioningWizard.lexicon.header"));
        BBorderPane headerPane = new BBorderPane(header, 0, 0, 4, 0);

        lexModel = new Model(this);
        BBorderPane lexicon = new BBorderPane(new BList(lexModel), BBorder.inset, BInsets.DEFAULT);

        BEdgePane ep = new BEdgePane(headerPane, null, null, null, lexicon);

        setContent(ep);

    }

    public String getStepName()
    {
      return "lexicon";
    }

    public String getSectionName()
    {
      return "lexicon";
    }

    public void enter()
    {
        // Positions come from indexOf over localeSources, the same objects exit() stores, so
        // locales chosen on an earlier visit are selected again.
        int[] sel = new int[wizardModel.lexLocalesToInstall.size()];
        for (int i=0; i<wizardModel.lexLocalesToInstall.size(); ++i)
            sel[i] = lexModel.indexOf(wizardModel.lexLocalesToInstall.get(i));
        lexModel.getList().getSelection().select(sel);
    }

    public boolean exit(int dir)
    {
        int[] sel = lexModel.getList().getSelection().getItems();
        // Clearing first means each exit replaces the chosen locales rather than adding to them;
        // an empty selection leaves the model's list empty.
        wizardModel.lexLocalesToInstall.clear();
        for (int i=0; i<sel.length; ++i)
        { 
            LexiconSourceModel locale = lexModel.getLocale(sel[i]);
            wizardModel.lexLocalesToInstall.add(locale);
        }
        return true;
    }

    public int getMode()
    {
        return 3;
    }

    public boolean isSkipped()
    {
        // The step is skipped when the first page unticked the lexicon task or when no locale was
        // found at all.
        return wizardModel.skipLexicon || lexModel.getItemCount() == 0 ;
    }

    private Model lexModel;

    private static class Model extends ListModel
    {
        public Model(LexiconStep step)
        {
            this.step = step;
            // Class objects are looked up by name once and cached in the static fields below; a
            // missing class surfaces as NoClassDefFoundError from loadClass.
            localeSources = new Array(localeSourceModelClass == null ? (localeSourceModelClass = loadClass("com.tridium.platDaemon.ui.commissioningwizard.LexiconSourceModel")) : localeSourceModelClass);
            Array list = new Array(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            
            BDirectory lexDir = (BDirectory)BFileSystem.INSTANCE.findFile(new FilePath("!lexicon"));
            // Each subdirectory of !lexicon that holds at least one file with the lexicon
            // extension adds its own name. The break adds it once, so a fr directory with two
            // lexicon files gives one fr entry.
            if (lexDir != null)
            {
                BIFile[] lexDirChild = lexDir.listFiles();
                for (int i = 0; i < lexDirChild.length; i++)
                {
                    if (!(lexDirChild[i] instanceof BDirectory))
                        continue;
                    BIFile[] lexDirs = ((BDirectory)lexDirChild[i]).listFiles();
                    for (int j = 0; j < lexDirs.length; j++)
                    {
                        if (lexDirs[j].getExtension() != null && lexDirs[j].getExtension().equals("lexicon"))
                        {
                            list.add(lexDirChild[i].getFileName());
                            break;
                        }
                    }
                }
            }

            LexiconInfo[] lexicons = Sys.getRegistry().getLexicons();
            for (int i = 0; i < lexicons.length; i++)
            {
                String lang = lexicons[i].getLanguage();
                // A registry language is added only if it is non-empty, not already found on disk,
                // and allowed for the current brand by isBrandMatch.
                if (lang != null && lang.length() > 0 && !list.contains(lang) && 
                    isBrandMatch(lexicons[i].getBrandPattern()))
                    list.add(lang);
            }

            // Locales are wrapped in the order list.sort() returns.
            Array locales = list.sort();
            for (int i=0; i<locales.size(); ++i)
                localeSources.add(new LexiconSourceModel((String)locales.get(i)));
        }

        /**
         * @param pattern
         * @return true if the pattern is null or empty, or if the current
         * Brand Id is null.  Otherwise returns whether a PatternFilter
         * built from the pattern accepts the Brand Id.
         */
        private boolean isBrandMatch(String pattern)
        {
            if (pattern != null && pattern.length() != 0 && 
                step.wizardModel.brandId != null)
            {
                PatternFilter pf = new PatternFilter(pattern);
                return pf.accept(step.wizardModel.brandId);
            }
            else return true;
        }

        public int getItemCount() { return localeSources.size(); }
        public int indexOf(Object locale) { return localeSources.indexOf(locale); }
        public LexiconSourceModel getLocale(int i) { return (LexiconSourceModel)localeSources.get(i); }
        public Object getItem(int i) { return getLocale(i).locale; }
        Array localeSources;
        private final LexiconStep step;
    }

    static Class loadClass(String typename)
    {
      // The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError, so callers
      // need no try block.
      try { return Class.forName(typename); } catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
    }
    
    // some lazy fields
    static Class localeSourceModelClass;
    static Class stringClass;
}
