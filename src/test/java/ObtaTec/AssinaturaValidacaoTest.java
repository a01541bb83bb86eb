/*
 * Tests signing and schema validation on disk. A generated MDFe and a cancellation event are
 * signed with the A1 certificate configured once in certificado. The signed files must validate,
 * while the unsigned originals and altered copies of the signed MDFe must return errors.
 */
package ObtaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import GalnoMex.GerarXMLMDFe;
import IxmeRa.MdfeUtils;
import IxmeRa.Servidores;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Assina e valida como os mains fazem, com o certificado A1 de teste gerado por stubs/certificados.sh.
 */
public class AssinaturaValidacaoTest {

    /**
     * Static setup that ServicosTest also calls, so both classes sign with the same certificate
     * and state.
     */
    @BeforeClass
    public static void certificado() {
        Servidores.setAmbiente("2");
        Servidores.setSenha("SENHA_DO_CERTIFICADO");
        Servidores.setTipoCertificado("A1");
        Servidores.setcUf("15");
        Servidores.setCertificado("C:\\EMPRESA EXEMPLO LTDA11222333000181.pfx");
    }

    @Test
    public void mdfeAssinadoValidaEAlteradoOuSemAssinaturaNao() throws Exception {
        ArrayList<String> gerado = new GerarXMLMDFe().envio("5");
        MDFeTransmissao mdfe = new MDFeTransmissao();
        // For an MDFe, the number, not the key, names the signed file, as the asserted path shows.
        List<String> assinado = mdfe.assinar(gerado.get(0), "5");

        assertEquals("MDFeArq/envio/assinadas/5-mdfe.xml", assinado.get(0));
        assertTrue(assinado.get(1).matches("(?s).*</infMDFeSupl><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">.*</Signature></MDFe>"));
        assertEquals(new ArrayList<String>(), mdfe.valida(assinado.get(0)));

        // The unsigned generated file has no Signature, so validation must return errors.
        assertFalse(mdfe.valida(gerado.get(0)).isEmpty());
        // ValidaXml checks only the schema, not the signature, so the file still signed but
        // missing tot fails for the schema alone.
        MdfeUtils.saveXml(assinado.get(1).replaceAll("<tot>.*</tot>", ""), assinado.get(0));
        assertFalse(mdfe.valida(assinado.get(0)).isEmpty());
        // Dropping the closing tag makes the xml malformed; the error must come back in the list,
        // not as an exception.
        MdfeUtils.saveXml(assinado.get(1).replace("</MDFe>", ""), assinado.get(0));
        assertFalse(mdfe.valida(assinado.get(0)).isEmpty());
    }

    @Test
    public void eventoAssinadoValida() throws Exception {
        MDFeCancelar cancelar = new MDFeCancelar();
        String chave = "15251111222333000181580010000000131100000137";
        // Nothing is transmitted here, so the key and protocol number only need the right form.
        ArrayList<String> gerado = cancelar.xml("11222333000181", chave, "915250000003843", "TESTE CANCELAMENTO MDFE");
        ArrayList<String> assinado = cancelar.assinar(gerado.get(0), chave);

        assertEquals("MDFeArq/canceladas/assinadas/" + chave + "-mdfe.xml", assinado.get(0));
        // The reference URI is the Id built by GerarXMLEvento with type 110111 and sequence 001.
        assertTrue(assinado.get(1).contains("<Reference URI=\"#ID110111" + chave + "001\">"));
        assertEquals(new ArrayList<String>(), cancelar.validar(assinado.get(0)));
        assertFalse(cancelar.validar(gerado.get(0)).isEmpty());
    }
}
