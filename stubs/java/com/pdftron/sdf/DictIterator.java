// Stand-in of the PDFTron SDK (document model on Apache PDFBox; view and tools plain).
package com.pdftron.sdf;

/** A dictionary entry found by Obj.get; value() is null when the key is absent. */
public class DictIterator {
    private final Obj value;

    DictIterator(Obj value) {
        this.value = value;
    }

    public Obj value() {
        return value;
    }
}
