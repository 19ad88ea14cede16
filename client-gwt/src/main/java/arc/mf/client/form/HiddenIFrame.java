package arc.mf.client.form;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.Style.Display;

/**
 * An invisible iframe in the page, named so that a form can be submitted into it.
 */
public class HiddenIFrame extends IFrameElement {

    protected HiddenIFrame() {
    }

    public static HiddenIFrame create(int id) {
        IFrameElement f = Document.get().createIFrameElement();
        // A form's target must equal this name to submit into the frame, so each frame needs its
        // own id.
        f.setName("hiddenIFrame" + id);
        f.getStyle().setDisplay(Display.NONE);
        Document.get().getBody().appendChild(f);
        return f.cast();
    }
}
