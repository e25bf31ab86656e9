// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.sdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

/** A PDF object (a PDFBox COS object): here dictionaries, names and strings. */
public class Obj {
    private final COSBase obj;

    public Obj(COSBase obj) {
        this.obj = obj;
    }

    /** The dictionary's entry, or null when the key is absent. */
    public Obj findObj(String key) throws PDFNetException {
        COSBase value = dict().getDictionaryObject(key);
        return value == null ? null : new Obj(value);
    }

    public DictIterator get(String key) throws PDFNetException {
        return new DictIterator(findObj(key));
    }

    /** Puts a name object under the key. */
    public void putName(String key, String name) throws PDFNetException {
        dict().setItem(key, COSName.getPDFName(name));
    }

    public String getName() throws PDFNetException {
        if (obj instanceof COSName) return ((COSName) obj).getName();
        throw new PDFNetException("Not a name");
    }

    public String getAsPDFText() throws PDFNetException {
        if (obj instanceof COSString) return ((COSString) obj).getString();
        throw new PDFNetException("Not a string");
    }

    private COSDictionary dict() throws PDFNetException {
        if (obj instanceof COSDictionary) return (COSDictionary) obj;
        throw new PDFNetException("Not a dictionary");
    }
}
