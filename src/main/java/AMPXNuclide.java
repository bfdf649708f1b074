import java.io.IOException;

/**
 * One nuclide of an AMPX working library, read from the library's shared file in the order
 * parameters, 1D data, then 2D data.
 */
public class AMPXNuclide extends MGNuclide {
UnformattedFile uf;
public AMPXNuclide(AMPXLibrary lib) {
this.lib = lib;
this.uf = lib.uf;
}

/** Reads the parameters */
@Override
public void readParameters() throws IOException {
// The words come in a fixed order; the readIntegers calls step over words this class does not
// keep.
uf.readRecord(0);
description = uf.readString(72);
if (print) System.out.println(" DESCRIPTION: "+description);
nucid = uf.readInteger();
uf.readIntegers(3);
lensct = uf.readInteger();
ipnorder = uf.readInteger();
uf.readIntegers(2);
maxlen = uf.readInteger();
num1dn = uf.readInteger();
aMass = uf.readReal();
za = uf.readReal();
uf.readIntegers(3);
fispwr = uf.readReal();
cappwr = uf.readReal();
uf.readIntegers(5);
num1dg = uf.readInteger();
uf.readIntegers(3);
ifastn = uf.readInteger();
ithrmn = uf.readInteger();
igamma = uf.readInteger();
igmprd = uf.readInteger();
name = uf.readString(4);
numrec = uf.readInteger();
}

@Override
public void skip1DCrossSections() throws IOException {
// Must drop exactly the records read1DCrossSections would read: one neutron record when num1dn>0
// and one gamma record when num1dg>0.
if (num1dn>0) uf.skipRecord(0);
if (num1dg>0) uf.skipRecord(0);
}

/** Reads 1D cross sections */
@Override
public void read1DCrossSections() throws IOException {
if (num1dn>0) {
uf.readRecord(0);
for (int i=0; i<num1dn; i++) {
  AMPXReaction xs =
          new AMPXReaction(MGReaction.NEUTRON,lib.igm,uf);
  neutron1d.addElement(xs);
}
}
if (num1dg>0) {
uf.readRecord(0);
for (int i=0; i<num1dg; i++) {
  AMPXReaction xs =
          new AMPXReaction(MGReaction.GAMMA,lib.ipm,uf);
  gamma1d.addElement(xs);
}
}
}

@Override
public void skip2DCrossSections() throws IOException {
   // Now will do the 2D array. first find where to begin
   int first = 2;
   if (lib.igm>0) first++;
   if (lib.ipm>0) first++;
   int max = lensct;
   if (maxlen>lensct)   max = maxlen;
   // And now skip 1 section at time for ipns
   for (int ipn=first; ipn<numrec+1; ipn++) {
     int ipns = ipn - first;
     uf.skipRecord(0);
   }
   }

/** Reads 2D cross sections. */
@Override
public void read2DCrossSections() throws IOException {

int count;
int itemp, iou, imw1, ien;

// The third index is ipns, so numrec-first must not exceed ipnorder.
scatter = new double [lib.igm+lib.ipm][lib.igm+lib.ipm][ipnorder+1];

// First find where to begin
int first = 2;
if (lib.igm>0) first++;
if (lib.ipm>0) first++;
int lensct = this.lensct;
int maxlen = lensct;
if (this.maxlen>lensct)   maxlen = this.maxlen;

// And now read 1 section at time for ipns
for (int ipn=first; ipn<numrec+1; ipn++) {

  // Each ipn set starts with fisrec
  int ipns = ipn - first;
  uf.readRecord(0);
  // count is the record length in words, itself included; index tracks how many words have been
  // used.
  count = uf.readInteger();
  for (int index=1; index<count; index++) {
    itemp = uf.readInteger();
    // itemp packs ien*1000000+iou*1000+imw1. For example, 3012005 gives iou 12, ien 3 and imw1 5,
    // followed by the values for groups 12 down to 3. Each field must stay under 1000.
    iou = itemp/1000;
    imw1 = itemp - iou*1000;
    ien = iou/1000;
    iou = iou - ien*1000;
    for (int ie=iou; ie>ien-1; ie--) {
      // Each value also uses one word of the record.
      index++;
      scatter[ie-1][imw1-1][ipns] = uf.readReal();
      if (print) System.out.println(" aaa ien "+ie+" mw1 "+imw1+" ipn "+ipns+" = "+scatter[ie-1][imw1-1][ipns]);
    }
  }
}  // These are the sections from ipn=first to ipn=numrec

}  // This is the end of read2DCrossSections

@Override
public MGReaction getNeutronXS(int mt) {
MGReaction xs;
  // The first reaction with a matching mt is returned; null when none matches.
  for (int i=0; i<neutron1d.size(); i++) {
    xs = (MGReaction) neutron1d.get(i);
    if (xs.mt == mt)   return xs;
  }
return null;
}

@Override
public MGReaction getGammaXS(int mt) {
  MGReaction xs;
  for (int i=0; i<gamma1d.size(); i++) {
    xs = (MGReaction) gamma1d.get(i);
    if (xs.mt == mt)   return xs;
  }
  return null;
}
  }
