#!/usr/bin/env perl
# Stand-in for TargetScan's site finder, which no package registry serves. For each miRNA family's
# seed (nt 2-8) it finds the family's 8mer, 7mer-m8 and 7mer-1a sites in each 3'UTR of a species
# that the family lists, and writes them after a header line.
# Usage: targetscan_60.pl <families: family, seed, species ids> <UTRs: id, species id, sequence> <sites out>
use strict;
use warnings;

my ($familyFile, $utrFile, $outFile) = @ARGV;
die "usage: targetscan_60.pl <miRNA family file> <UTR file> <output file>\n" unless defined $outFile;

# the UTR bases, 5' to 3', that pair with the given miRNA bases
sub siteOf { return reverse(uc($_[0]) =~ tr/T/U/r) =~ tr/ACGU/UGCA/r; }

my @families;
open(my $in, '<', $familyFile) or die "$familyFile: $!\n";
while (my $line = <$in>) {
    chomp $line;
    my ($family, $seed, $species) = split /\t/, $line;
    next unless defined $species && length($seed) == 7;
    push @families, [$family, siteOf($seed), { map { $_ => 1 } split /[;,\s]+/, $species }];
}
close $in;

open(my $out, '>', $outFile) or die "$outFile: $!\n";
print $out "UTR_ID\tmiRNA_family_ID\tspecies_ID\tUTR_start\tUTR_end\tSite_type\n";
open($in, '<', $utrFile) or die "$utrFile: $!\n";
while (my $line = <$in>) {
    chomp $line;
    my ($utrId, $species, $utr) = split /\t/, $line;
    next unless defined $utr;
    $utr = uc($utr) =~ tr/T/U/r;
    for my $f (@families) {
        my ($family, $m8Site, $speciesSet) = @$f;
        next unless $speciesSet->{$species};
        # pairs with nt 7 down to nt 2, then an A faces nt 1
        my $a1Site = substr($m8Site, 1) . 'A';
        my @sites;
        for (my $p = index($utr, $m8Site); $p >= 0; $p = index($utr, $m8Site, $p + 1)) {
            push @sites, substr($utr, $p + 7, 1) eq 'A' ? [$p + 1, $p + 8, '8mer'] : [$p + 1, $p + 7, '7mer-m8'];
        }
        for (my $p = index($utr, $a1Site); $p >= 0; $p = index($utr, $a1Site, $p + 1)) {
            push @sites, [$p + 1, $p + 7, '7mer-1a'] unless $p > 0 && substr($utr, $p - 1, 7) eq $m8Site;
        }
        print $out join("\t", $utrId, $family, $species, @$_), "\n" for sort { $a->[0] <=> $b->[0] } @sites;
    }
}
close $in;
close $out;
