/*
 * Exercises the transmitting classes over HTTPS, reusing the certificate setup of
 * AssinaturaValidacaoTest. The helpers chain generation, signing, schema validation and
 * transmission and assert each step. The tests then follow the cStat codes across an MDFe's life:
 * authorisation 100, events 135, situation 132 or 101 after closing or cancelling, and rejections
 * 609, 218 and 217 for closed, cancelled or unknown keys. The results depend on server state kept
 * between calls, so each test authorises its own MDFe number.
 */
package ObtaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import GalnoMex.GerarXMLMDFe;
import IxmeRa.Servidores;

import br.inf.portalfiscal.mdfeRecepcaoEvento.TRetEvento;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Os jobs que falam com a SEFAZ, contra o substituto de stubs/ que stubs/testar.sh sobe.
 */
public class ServicosTest {

    private static final String CNPJ = "11222333000181";

    @BeforeClass
    public static void certificado() {
        AssinaturaValidacaoTest.certificado();
    }

    /** Gera, assina, valida e transmite o MDFe numero; devolve a chave e o nProt da autorizacao. */
    private static String[] autorizar(String numero) throws Exception {
        // Item 0 is the generated path and item 1 the access key.
        ArrayList<String> gerado = new GerarXMLMDFe().envio(numero);
        MDFeTransmissao mdfe = new MDFeTransmissao();
        List<String> assinado = mdfe.assinar(gerado.get(0), numero);
        assertEquals(new ArrayList<String>(), mdfe.valida(assinado.get(0)));
        // Transmission takes the signed text, the number and the key, and must authorise with 100.
        assertEquals("100", mdfe.transmitir(assinado.get(1), numero, gerado.get(1)).getCStat());
        String proc = mdfe.getXmlMdfeProc();
        // The proc must hold the signed MDFe followed by a protMDFe for the same key, inside
        // mdfeProc.
        assertTrue(proc.matches("(?s)<mdfeProc versao=\"3.00\" .*<MDFe .*</Signature></MDFe><protMDFe .*<chMDFe>" + gerado.get(1) + "</chMDFe>.*</protMDFe></mdfeProc>"));
        // Returns the key and the digits of the first nProt in the proc, which later events need.
        return new String[]{gerado.get(1), proc.replaceAll("(?s).*<nProt>([0-9]+)</nProt>.*", "$1")};
    }

    private static String situacao(String chave) throws Exception {
        return new MDFeConsultar().consultar(chave).getCStat();
    }

    private static TRetEvento.InfEvento encerrar(String chave, String nProt) throws Exception {
        MDFeEncerrar encerrar = new MDFeEncerrar();
        // Closes in state 15, municipality 1508001, and checks the signed event against the schema
        // before sending it.
        ArrayList<String> assinado = encerrar.assinar(encerrar.xml(CNPJ, chave, nProt, "15", "1508001").get(0), chave);
        assertEquals(new ArrayList<String>(), encerrar.validar(assinado.get(0)));
        return encerrar.transmitir(assinado.get(1), chave).getInfEvento();
    }

    private static TRetEvento.InfEvento cancelar(String chave, String nProt) throws Exception {
        MDFeCancelar cancelar = new MDFeCancelar();
        ArrayList<String> assinado = cancelar.assinar(cancelar.xml(CNPJ, chave, nProt, "TESTE CANCELAMENTO MDFE").get(0), chave);
        assertEquals(new ArrayList<String>(), cancelar.validar(assinado.get(0)));
        return cancelar.transmissao(assinado.get(1), chave).getInfEvento();
    }

    @Test
    public void statusDoServico() throws Exception {
        // 107 means the service is in operation.
        assertEquals("107", new MDFeStatusServico().statusServico().getCStat());
    }

    @Test
    public void transmitirIncluirEEncerrar() throws Exception {
        String[] mdfe = autorizar("11");
        String chave = mdfe[0];
        assertEquals("100", situacao(chave));

        MDFeIncluirCondutor condutor = new MDFeIncluirCondutor();
        // Sequence "2" makes the Id end in 002, as asserted next.
        ArrayList<String> assinado = condutor.assinar(condutor.xml(CNPJ, "2", chave, "12345678909", "JOAO DA SILVA").get(0), chave);
        assertTrue(assinado.get(1).contains("Id=\"ID110114" + chave + "002\""));
        assertEquals(new ArrayList<String>(), condutor.validar(assinado.get(0)));
        assertEquals("135", condutor.transmitir(assinado.get(1), chave).getInfEvento().getCStat());

        // A inclusao de DF-e cria a sua pasta e grava nomes acentuados em UTF-8
        File geradas = new File("MDFeArq/dfe/geradas");
        // Files are removed first because File.delete removes only empty folders.
        for (File arquivo : geradas.exists() ? geradas.listFiles() : new File[0]) {
            arquivo.delete();
        }
        geradas.delete();
        MDFeIncluirDFe dfe = new MDFeIncluirDFe();
        assinado = dfe.assinar(dfe.xml(CNPJ, "3", chave, mdfe[1], "1504059", "M\u00e3e do Rio", "2102903", "Carutapera",
                "15251011222333000181550010000003391100003398").get(0), chave);
        assertTrue(assinado.get(1).contains("Id=\"ID110115" + chave + "003\"") && assinado.get(1).contains("M\u00e3e do Rio"));
        assertEquals(new ArrayList<String>(), dfe.validar(assinado.get(0)));
        assertEquals("135", dfe.transmitir(assinado.get(1), chave).getInfEvento().getCStat());

        TRetEvento.InfEvento encerramento = encerrar(chave, mdfe[1]);
        assertEquals("135", encerramento.getCStat());
        // The event protocol is expected to have 15 digits.
        assertEquals(15, encerramento.getNProt().length());
        assertEquals("132", situacao(chave));
        // Um MDFe encerrado nao aceita outro evento
        assertEquals("609", cancelar(chave, mdfe[1]).getCStat());
    }

    @Test
    public void cancelar() throws Exception {
        String[] mdfe = autorizar("12");
        assertEquals("135", cancelar(mdfe[0], mdfe[1]).getCStat());
        assertEquals("101", situacao(mdfe[0]));
        // Once cancelled, closing the same MDFe is rejected with 218.
        assertEquals("218", encerrar(mdfe[0], mdfe[1]).getCStat());
    }

    @Test
    public void chaveNuncaAutorizada() throws Exception {
        // This key is never sent for authorisation in these tests, so both cancellation and the
        // situation query answer 217.
        String chave = "15251111222333000181580010000000131100000137";
        assertEquals("217", cancelar(chave, "915250000003843").getCStat());
        assertEquals("217", situacao(chave));
    }
}
