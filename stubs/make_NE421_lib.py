#!/usr/bin/env python3
"""Writes NE421.lib, a small stand-in for the licensed multigroup library (see README.md).

Layout as AMPXLibrary/AMPXNuclide read it: Fortran sequential unformatted records, each framed
by its byte length as a little-endian int32 before and after; int32 and IEEE float32 values,
little-endian. Run `python3 make_NE421_lib.py [out]` (default: NE421.lib beside this script);
it also prints k-infinity of two reference mixtures computed from the same data.
"""
import math
import os
import struct
import sys

TITLE = "NE421 stand-in library: 4 neutron groups, P1, 8 nuclides. Plausible values, not evaluated data."
TAPE, IFTG, MSN = 421, 4, 1                  # tape number, first thermal group, scattering order
E = [2.0e7, 1.0e6, 1.0e4, 1.0, 1.0e-5]       # group boundaries, eV, descending
EREF = 1.0e7                                 # lethargy u = ln(EREF/E)
G = len(E) - 1
CHI = [0.6988, 0.3008, 0.0004, 0.0]          # U-235 Watt spectrum over the groups (both U's)


def nuclide(za, name, awr, mat, desc, absn, p0, mu_self, mu_down, fis=None, nu=None, q=(0, 0)):
    """absn: non-fission absorption per group; p0[g][h]: scatter g->h (barns); mu_self/mu_down:
    mean lab cosine of in-group / out-of-group transfers, per source group (P1 = 3*mu*P0)."""
    return dict(za=za, name=name, awr=awr, mat=mat, desc=desc, absn=absn, p0=p0, fis=fis,
                nu=nu, q=q, p1=[[3 * (mu_self[g] if g == h else mu_down[g]) * p0[g][h]
                                 for h in range(G)] for g in range(G)])


def down(*rows):
    """Rows of out-scatter starting at the source group: down([a, b], [c]) -> a 4x4 matrix."""
    return [[0.0] * g + list(r) + [0.0] * (G - g - len(r)) for g, r in enumerate(rows)]


NUCLIDES = [  # barns; groups 1..4 = 20 MeV-1 MeV, 1 MeV-10 keV, 10 keV-1 eV, 1 eV-1e-5 eV
    nuclide(1001, "H1", 0.99917, 125, "H-1 (in water)", [0.00003, 0.0001, 0.011, 0.24],
            down([1.35, 1.635, 0.015], [10.2, 2.8], [18.19, 2.21], [40.0]),
            [0.85, 0.75, 0.70, 0.30], [0.45, 0.25, 0.20, 0.0]),
    nuclide(7014, "N14", 13.8830, 725, "N-14", [0.08, 0.01, 0.063, 1.32],
            down([1.6, 0.2], [5.82, 0.18], [9.75, 0.15], [10.0]),
            [0.30, 0.05, 0.048, 0.048], [0.0, 0.0, 0.0, 0.0]),
    nuclide(8016, "O16", 15.8575, 825, "O-16", [0.01, 0.0001, 0.00002, 0.00014],
            down([2.5, 0.2], [3.7, 0.1], [3.75, 0.05], [3.8]),
            [0.25, 0.06, 0.042, 0.042], [0.0, 0.0, 0.0, 0.0]),
    nuclide(9019, "F19", 18.8352, 925, "F-19", [0.02, 0.003, 0.001, 0.0069],
            down([2.15, 0.35], [3.91, 0.09], [3.66, 0.04], [3.6]),
            [0.30, 0.05, 0.035, 0.035], [0.0, 0.0, 0.0, 0.0]),
    nuclide(13027, "AL27", 26.7498, 1325, "Al-27", [0.01, 0.002, 0.01, 0.166],
            down([2.0, 0.5], [2.95, 0.05], [1.44, 0.01], [1.45]),
            [0.30, 0.05, 0.025, 0.025], [0.0, 0.0, 0.0, 0.0]),
    nuclide(26056, "FE56", 55.4544, 2631, "Fe-56", [0.01, 0.006, 0.13, 1.86],
            down([2.3, 0.9], [3.47, 0.03], [10.96, 0.04], [12.0]),
            [0.40, 0.10, 0.012, 0.012], [0.0, 0.0, 0.0, 0.0]),
    nuclide(92235, "U235", 233.0248, 9228, "U-235", [0.06, 0.30, 10.0, 75.0],
            down([4.6, 1.1, 0.01], [8.65, 0.10], [11.99, 0.01], [14.0]),
            [0.55, 0.30, 0.003, 0.003], [0.05, 0.0, 0.0, 0.0],
            fis=[1.22, 1.45, 20.0, 420.0], nu=[2.65, 2.48, 2.44, 2.43], q=(202.5, 6.5)),
    nuclide(92238, "U238", 236.0058, 9237, "U-238", [0.06, 0.25, 2.4, 1.93],
            down([4.8, 1.5, 0.01], [10.0, 0.08], [10.5, 0.01], [9.0]),
            [0.55, 0.30, 0.003, 0.003], [0.05, 0.0, 0.0, 0.0],
            fis=[0.32, 0.0005, 0.0, 0.0], nu=[2.75, 2.55, 2.49, 2.49], q=(205.9, 4.8)),
]


def total(n):
    fis = n["fis"] or [0.0] * G
    return [n["absn"][g] + fis[g] + sum(n["p0"][g]) for g in range(G)]


def record(data):
    return struct.pack("<i", len(data)) + data + struct.pack("<i", len(data))


def ints(*v):
    return struct.pack("<%di" % len(v), *v)


def reals(*v):
    return struct.pack("<%df" % len(v), *v)


def text(s, n):
    return s.ljust(n)[:n].encode("ascii")


def scatter_record(m):
    """One P-l record: its length in words (itself included), then per sink group h a magic
    word lo*1000000 + hi*1000 + h and the values from source groups hi down to lo."""
    words = b""
    for h in range(G):
        src = [g for g in range(G) if m[g][h] != 0.0]
        if src:
            lo, hi = min(src), max(src)
            words += ints((lo + 1) * 1000000 + (hi + 1) * 1000 + h + 1)
            words += reals(*[m[g][h] for g in range(hi, lo - 1, -1)])
    return ints(len(words) // 4 + 1) + words


def nuclide_records(n):
    xs = [(1, total(n))]
    if n["fis"]:
        xs += [(18, n["fis"]), (452, n["nu"]), (1018, CHI)]
    p = [scatter_record(n["p0"]), scatter_record(n["p1"])]
    lensct, maxlen = len(p[0]) // 4, max(len(r) // 4 for r in p)
    za = n["za"]
    params = (text(n["desc"], 72) + ints(za, 0, 0, 0, lensct, 1, 0, 0, maxlen, len(xs))
              + reals(n["awr"], za) + ints(0, 0, 0) + reals(*n["q"]) + ints(0, 0, 0, 0, 0)
              + ints(0, 0, 0, 0, n["mat"], n["mat"], 0, 0) + text(n["name"], 4) + ints(2 + len(p)))
    assert len(params) == 200                 # the 50-word parameter record
    one_d = b"".join(reals(mt, *v) for mt, v in xs)
    return record(params) + record(one_d) + b"".join(record(r) for r in p)


def library():
    head = ints(TAPE, len(NUCLIDES), G, IFTG, MSN, 0, 0, 0, 0, 0) + text(TITLE, 400)
    groups = reals(*E) + reals(*[math.log(EREF / e) for e in E])
    out = record(head) + record(groups)
    for n in NUCLIDES:                        # directory: one 200-character record each
        out += record(text("%6d %-4s %s" % (n["za"], n["name"], n["desc"]), 200))
    return out + b"".join(nuclide_records(n) for n in NUCLIDES)


def kinf(mix):
    """k-infinity of {za: atoms/barn-cm} by power iteration (downscatter only, so one sweep)."""
    by = {n["za"]: n for n in NUCLIDES}
    tot = [sum(d * total(by[z])[g] for z, d in mix.items()) for g in range(G)]
    sc = [[sum(d * by[z]["p0"][g][h] for z, d in mix.items()) for h in range(G)] for g in range(G)]
    nf = [sum(d * by[z]["fis"][g] * by[z]["nu"][g] for z, d in mix.items() if by[z]["fis"])
          for g in range(G)]
    k, phi = 1.0, [1.0] * G
    for _ in range(200):
        src = sum(nf[g] * phi[g] for g in range(G)) / k
        new = []
        for h in range(G):
            q = CHI[h] * src + sum(sc[g][h] * new[g] for g in range(h))
            new.append(q / (tot[h] - sc[h][h]))
        k *= sum(nf[g] * new[g] for g in range(G)) / sum(nf[g] * phi[g] for g in range(G))
        phi = new
    return k


def uo2_water(enrich_wt, h_to_u):
    """Homogeneous mix of UO2 and water with the given H/U atom ratio, per U atom."""
    n5 = enrich_wt / 235.044 / (enrich_wt / 235.044 + (1 - enrich_wt) / 238.051)
    return {92235: n5, 92238: 1 - n5, 8016: 2 + h_to_u / 2, 1001: h_to_u}


if __name__ == "__main__":
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "NE421.lib")
    with open(path, "wb") as f:
        f.write(library())
    print("wrote", path)
    print("k-inf U metal 93 wt%%, 18.7 g/cc: %.4f" % kinf({92235: 0.044557, 92238: 0.0033114}))
    for e, r in [(0.03, 3.0), (0.03, 4.0), (0.045, 4.0)]:
        print("k-inf UO2 %.1f wt%% + water, H/U %.0f: %.4f" % (100 * e, r, kinf(uo2_water(e, r))))
