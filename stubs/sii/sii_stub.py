#!/usr/bin/env python3
"""Stand-in for the tax agency's SII web service (SuministroLRFacturasEmitidas/Recibidas), for tests.

Serves SOAP 1.1 over HTTPS on 127.0.0.1 at the code's paths .../fe/SiiFactFEV1SOAP and
.../fr/SiiFactFRV1SOAP and answers from the request: each RegistroLR gets a state computed from its
content (a counterpart NIF whose control letter is wrong, or a VAT line whose quota is not
base x rate, makes it Incorrecto with an error line; an empty DescripcionOperacion makes it
AceptadoConErrores). The envelope state is Correcto, ParcialmenteCorrecto or Incorrecto; a CSV is
given unless every record is wrong. Usage: sii_stub.py CERT.pem KEY.pem [PORT] (start.sh does it).
"""
import hashlib, http.server, ssl, sys, xml.etree.ElementTree as ET
from decimal import Decimal, InvalidOperation

SOAP = "http://schemas.xmlsoap.org/soap/envelope/"
BASE = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/"
SII, SII_LR, SII_R = BASE + "SuministroInformacion.xsd", BASE + "SuministroLR.xsd", BASE + "RespuestaSuministro.xsd"
LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE"


def q(ns, tag):
    return "{%s}%s" % (ns, tag)


def nif_ok(nif):
    """Control character of a Spanish NIF/NIE (CIF of companies: letter-first ids are accepted)."""
    nif = nif.strip().upper()
    if len(nif) != 9:
        return False
    if nif[0] in "XYZ":
        nif = str("XYZ".index(nif[0])) + nif[1:]
    if nif[:8].isdigit():
        return LETTERS[int(nif[:8]) % 23] == nif[8]
    return nif[0].isalpha() and nif[1:8].isdigit()


def dec(el, tag):
    x = el.find(q(SII, tag))
    try:
        return None if x is None or x.text is None else Decimal(x.text.strip())
    except InvalidOperation:
        return None


def check(record):
    """(state, code, description) for one RegistroLR."""
    for party in record.iter(q(SII, "Contraparte")):
        nif = party.find(q(SII, "NIF"))
        if nif is not None and not nif_ok(nif.text or ""):
            return "Incorrecto", "4111", "El NIF no está identificado. NIF:%s" % (nif.text or "")
    for line in record.iter(q(SII, "DetalleIVA")):
        rate, base = dec(line, "TipoImpositivo"), dec(line, "BaseImponible")
        quota = dec(line, "CuotaRepercutida")
        if quota is None:
            quota = dec(line, "CuotaSoportada")
        if rate is not None and base is not None and quota is not None \
                and abs(base * rate / 100 - quota) > Decimal("0.01") * max(1, abs(base) / 1000):
            return "Incorrecto", "1100", "Valor o tipo incorrecto del campo: Cuota. Base %s al %s%% no da %s" % (base, rate, quota)
    desc = record.find(".//" + q(SII, "DescripcionOperacion"))
    if desc is not None and not (desc.text or "").strip():
        return "AceptadoConErrores", "2011", "La descripción de la operación está vacía."
    return "Correcto", None, None


def answer(body):
    env = ET.fromstring(body)
    root = next(iter(env.find(q(SOAP, "Body"))))
    kind = root.tag.split("}")[1].replace("SuministroLR", "")  # FacturasEmitidas / FacturasRecibidas
    head = root.find(q(SII, "Cabecera"))
    holder_nif = head.findtext(q(SII, "Titular") + "/" + q(SII, "NIF"), "")
    lines, states = [], []
    for rec in root:
        if rec.tag == q(SII, "Cabecera"):
            continue
        idf = rec.find(q(SII_LR, "IDFactura"))
        issuer = idf.find(q(SII, "IDEmisorFactura"))
        state, code, text = check(rec)
        states.append(state)
        ids = "".join("<sii:%s>%s</sii:%s>" % (e.tag.split("}")[1], esc(e.text), e.tag.split("}")[1]) for e in issuer.iter() if e is not issuer and len(e) == 0)
        if issuer.find(q(SII, "IDOtro")) is not None:
            ids = "<sii:IDOtro>%s</sii:IDOtro>" % ids
        line = ("<siiR:RespuestaLinea><siiR:IDFactura><sii:IDEmisorFactura>%s</sii:IDEmisorFactura>"
                "<sii:NumSerieFacturaEmisor>%s</sii:NumSerieFacturaEmisor>"
                "<sii:FechaExpedicionFacturaEmisor>%s</sii:FechaExpedicionFacturaEmisor></siiR:IDFactura>"
                "<siiR:EstadoRegistro>%s</siiR:EstadoRegistro>") % (
            ids, esc(idf.findtext(q(SII, "NumSerieFacturaEmisor"))), esc(idf.findtext(q(SII, "FechaExpedicionFacturaEmisor"))), state)
        if code:
            line += "<siiR:CodigoErrorRegistro>%s</siiR:CodigoErrorRegistro><siiR:DescripcionErrorRegistro>%s</siiR:DescripcionErrorRegistro>" % (code, esc(text))
        lines.append(line + "</siiR:RespuestaLinea>")
    wrong = states.count("Incorrecto")
    status = "Correcto" if wrong == 0 and "AceptadoConErrores" not in states else "Incorrecto" if wrong == len(states) else "ParcialmenteCorrecto"
    csv = "" if status == "Incorrecto" else "<siiR:CSV>%s</siiR:CSV>" % hashlib.sha1(body).hexdigest()[:16].upper()
    return ('<?xml version="1.0" encoding="UTF-8"?><env:Envelope xmlns:env="%s"><env:Body>'
            '<siiR:RespuestaLR%s xmlns:siiR="%s" xmlns:sii="%s">%s'
            '<siiR:DatosPresentacion><sii:NIFPresentador>%s</sii:NIFPresentador></siiR:DatosPresentacion>'
            '<siiR:Cabecera><sii:IDVersionSii>1.1</sii:IDVersionSii><sii:Titular><sii:NIF>%s</sii:NIF></sii:Titular>'
            '<sii:TipoComunicacion>%s</sii:TipoComunicacion></siiR:Cabecera>'
            '<siiR:EstadoEnvio>%s</siiR:EstadoEnvio>%s</siiR:RespuestaLR%s></env:Body></env:Envelope>') % (
        SOAP, kind, SII_R, SII, csv, esc(holder_nif), esc(holder_nif), esc(head.findtext(q(SII, "TipoComunicacion"))),
        status, "".join(lines), kind)


def esc(s):
    return (s or "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not self.path.endswith(("/fe/SiiFactFEV1SOAP", "/fr/SiiFactFRV1SOAP")):
            self.send_error(404)
            return
        try:
            out, code = answer(body).encode("utf-8"), 200
        except Exception as e:  # a malformed request gets a SOAP fault
            out, code = ('<env:Envelope xmlns:env="%s"><env:Body><env:Fault><faultcode>env:Client</faultcode>'
                         '<faultstring>%s</faultstring></env:Fault></env:Body></env:Envelope>' % (SOAP, esc(str(e)))).encode(), 500
        self.send_response(code)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == "__main__":
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(sys.argv[1], sys.argv[2])
    srv = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[3]) if len(sys.argv) > 3 else 443), Handler)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    srv.serve_forever()
