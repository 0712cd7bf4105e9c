package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.sosi.seal.xml.XmlUtil;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.ws.Holder;

/**
 * Copies Medcom headers, so a caller can change the copy without touching the original.
 */
final class MedcomHeaderCopier {

    private MedcomHeaderCopier() {
    }

    /**
     * A deep copy, made by marshalling the header and reading it back, in a new Holder.
     */
    static Holder<Header> copy(Header medcomHeader) {
        try {
            JAXBContext context = JAXBContext.newInstance(Header.class);
            return new Holder<Header>(context.createUnmarshaller().unmarshal(new JAXBSource(context, medcomHeader), Header.class).getValue());
        } catch (JAXBException e) {
            throw new IllegalStateException("Unable to copy Medcom header", e);
        }
    }

    static void assignNewMessageId(Header medcomHeader) {
        medcomHeader.getLinking().setMessageID(XmlUtil.createNonce());
    }
}
