#!/usr/bin/env python3
"""Packt woerter.tsv zu ../assets/woerterbuch_de.nlw, im Format, das Schreibhilfe.laden liest:
gzip; "NLWB"; Wortzahl; je Wort Laengenbyte, UTF-8, Haeufigkeitsbyte (sortiert nach Kleinschreibung);
Zahl der Woerter mit Bigrammen; Satzanfaenge; Bigrammlisten. Zahlen der Listen als Varint."""
import gzip, os, struct

hier = os.path.dirname(os.path.abspath(__file__))
woerter, anfaenge, bigramme = [], [], {}
for zeile in open(os.path.join(hier, 'woerter.tsv'), encoding='utf-8'):
    f = zeile.rstrip('\n').split('\t')
    if f[0] == 'w':
        woerter.append((f[1], int(f[2])))
    elif f[0] == 's':
        anfaenge.append((f[1], int(f[2])))
    elif f[0] == 'b':
        bigramme.setdefault(f[1], []).append((f[2], int(f[3])))
woerter.sort(key=lambda w: w[0].lower())
ids = {w: i for i, (w, _) in enumerate(woerter)}


def varint(n):
    b = bytearray()
    while True:
        if n < 0x80:
            return bytes(b + bytes([n]))
        b.append((n & 0x7f) | 0x80)
        n >>= 7


daten = bytearray(struct.pack('>II', 0x4E4C5742, len(woerter)))
for wort, haeufigkeit in woerter:
    b = wort.encode('utf-8')
    daten += bytes([len(b)]) + b + bytes([haeufigkeit])
von = sorted(ids[w] for w in bigramme)
daten += struct.pack('>I', len(von)) + bytes([len(anfaenge)])
for wort, gewicht in anfaenge:
    daten += varint(ids[wort]) + bytes([gewicht])
vorher = 0
for i in von:
    folge = bigramme[woerter[i][0]]
    daten += varint(i - vorher) + bytes([len(folge)])
    vorher = i
    for wort, gewicht in folge:
        daten += varint(ids[wort]) + bytes([gewicht])
with open(os.path.join(hier, '..', 'assets', 'woerterbuch_de.nlw'), 'wb') as datei:
    with gzip.GzipFile(fileobj=datei, mode='wb', mtime=0, filename='') as g:
        g.write(bytes(daten))
