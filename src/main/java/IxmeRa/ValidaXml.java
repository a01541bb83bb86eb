package IxmeRa;

import java.io.File;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*
 * Valida um xml assinado contra os schemas: tipo "1" o MDFe, tipo "5" os eventos.
 */
public class ValidaXml {

    public ValidaXml() {
    }

    /**
     * Devolve uma linha por erro encontrado; a lista vazia quer dizer que o xml e valido.
     */
    public ArrayList<String> realizaValidacao(String localXml, String tipo) throws Exception {
        String schema = tipo.equals("1") ? "/schemas/mdfe_v3.00.xsd" : "/schemas/eventoMDFe_v3.00.xsd";
        ArrayList<String> erros = new ArrayList<>();

        Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(ValidaXml.class.getResource(schema)).newValidator();
        validator.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                erros.add(e.getMessage());
            }

            public void error(SAXParseException e) {
                erros.add(e.getMessage());
            }

            public void fatalError(SAXParseException e) {
                erros.add(e.getMessage());
            }
        });
        try {
            validator.validate(new StreamSource(new File(localXml)));
        } catch (SAXException e) {
            // Um xml mal formado interrompe a validacao; o erro ja foi anotado acima
        }
        return erros;
    }
}
