// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import java.util.Arrays;
import java.util.List;

/** An action dictionary; its type numbers follow the order of the PDF specification's action types. */
public class Action {
    public static final int e_GoTo = 0;
    public static final int e_URI = 5;
    private static final List<String> TYPES = Arrays.asList("GoTo", "GoToR", "GoToE", "Launch", "Thread", "URI");

    private final PDFDoc doc;
    private final COSDictionary dict;

    private Action(PDFDoc doc, COSDictionary dict) {
        this.doc = doc;
        this.dict = dict;
    }

    /** The action (/A) of an outline entry or link, or a GoTo action to its destination (/Dest). */
    static Action of(PDFDoc doc, COSDictionary owner) {
        COSDictionary action = owner.getCOSDictionary(COSName.A);
        COSBase dest = owner.getDictionaryObject(COSName.DEST);
        if (action == null && dest != null) {
            action = new COSDictionary();
            action.setName(COSName.S, "GoTo");
            action.setItem(COSName.D, dest);
        }
        return new Action(doc, action);
    }

    public boolean isValid() {
        return dict != null;
    }

    public int getType() throws PDFNetException {
        return TYPES.indexOf(dict().getNameAsString(COSName.S));
    }

    public Destination getDest() throws PDFNetException {
        return new Destination(doc, dict().getDictionaryObject(COSName.D));
    }

    public Obj getSDFObj() throws PDFNetException {
        return new Obj(dict());
    }

    private COSDictionary dict() throws PDFNetException {
        if (dict == null) throw new PDFNetException("Invalid action");
        return dict;
    }
}
