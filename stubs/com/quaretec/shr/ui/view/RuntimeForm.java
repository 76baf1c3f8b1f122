// Stand-in for the maker's platform class com.quaretec.shr.ui.view.RuntimeForm: a form shown in a slot of the screen.
package com.quaretec.shr.ui.view;

public class RuntimeForm implements RuntimeFormInterface {
    private final Object focus;
    private final Slot slot;
    private final int formNumber;

    public RuntimeForm(Object focus, String slotRuntimeId, int formNumber) {
        this.focus = focus;
        this.slot = new Slot(slotRuntimeId);
        this.formNumber = formNumber;
    }

    public Object getFocus() { return focus; }

    public Slot getContainingSlot() { return slot; }

    public int getFormNumberInContainingSlot() { return formNumber; }

    /** A slot of the screen, which holds forms. */
    public static class Slot {
        private final String runtimeId;

        public Slot(String runtimeId) { this.runtimeId = runtimeId; }

        public String getRuntimeId() { return runtimeId; }
    }
}
