#!/usr/bin/env perl
# Stand-in for TargetScan's context score step, which no package registry serves. For each site of
# the site finder's output and each miRNA of the site's family and species, it writes the 18
# tab-separated columns of a context score row after a header line. The context score is computed
# from the site type and from the site's position in the UTR; NA stands where it computes no value.
# It reads no TA/SPS table, so its fifth argument is not opened.
# Usage: targetscan_60_context_scores_fix.pl <miRNAs: family, species id, miRNA id, mature sequence>
#        <UTRs: id, species id, sequence> <sites in> <scores out> <TA/SPS table>
use strict;
use warnings;

my ($mirFile, $utrFile, $sitesFile, $outFile) = @ARGV;
die "usage: targetscan_60_context_scores_fix.pl <miRNA file> <UTR file> <sites file> <output file> [TA/SPS file]\n"
    unless defined $outFile;

my %siteTypeContribution = ('8mer' => -0.30, '7mer-m8' => -0.20, '7mer-1a' => -0.10);

my %mirnas;    # family => [species id, miRNA id, mature sequence]
open(my $in, '<', $mirFile) or die "$mirFile: $!\n";
while (my $line = <$in>) {
    chomp $line;
    my ($family, $species, $mirId, $mature) = split /\t/, $line;
    push @{ $mirnas{$family} }, [$species, $mirId, uc($mature) =~ tr/T/U/r] if defined $mature;
}
close $in;

my %utrs;
open($in, '<', $utrFile) or die "$utrFile: $!\n";
while (my $line = <$in>) {
    chomp $line;
    my ($utrId, $species, $utr) = split /\t/, $line;
    $utrs{"$utrId\t$species"} = uc($utr) =~ tr/T/U/r if defined $utr;
}
close $in;

open(my $out, '>', $outFile) or die "$outFile: $!\n";
print $out join("\t", qw(Gene_ID Species_ID miRNA UTR_type UTR_start UTR_end 3_pairing_contribution
    local_AU_contribution position_contribution TA_contribution SPS_contribution context_score
    context_score_percentile UTR_region UTR-miRNA_pairing mature_miRNA_sequence miRNA_family Group_num)), "\n";
open($in, '<', $sitesFile) or die "$sitesFile: $!\n";
<$in>;    # header
my %groups;
while (my $line = <$in>) {
    chomp $line;
    my ($utrId, $family, $species, $start, $end, $type) = split /\t/, $line;
    my $utr = $utrs{"$utrId\t$species"};
    next unless defined $utr && defined $siteTypeContribution{$type};
    # sites near either end of the UTR count more: -0.10 at an end, 0 in the middle
    my $fromEnd = $start - 1 < length($utr) - $end ? $start - 1 : length($utr) - $end;
    my $position = -0.10 * (1 - 2 * $fromEnd / length($utr));
    my $region = substr($utr, $start - 1, $end - $start + 1);
    my $group = ++$groups{"$utrId\t$family"};
    for my $mirna (@{ $mirnas{$family} || [] }) {
        my ($mirSpecies, $mirId, $mature) = @$mirna;
        next unless $mirSpecies eq $species;
        # the UTR base at index i faces miRNA nt 7 - i in a 7mer-1a, nt 8 - i in the others
        my $top = $type eq '7mer-1a' ? 7 : 8;
        my $pairing = join '', map {
            my $nt = substr($mature, $top - $_ - 1, 1);
            ($nt . substr($region, $_, 1)) =~ /^(AU|UA|GC|CG)$/ ? '|' : ' '
        } 0 .. length($region) - 1;
        printf $out "%s\t%s\t%s\t%s\t%d\t%d\tNA\tNA\t%.3f\tNA\tNA\t%.3f\tNA\t%s\t%s\t%s\t%s\t%d\n", $utrId, $species,
            $mirId, $type, $start, $end, $position, $siteTypeContribution{$type} + $position, $region, $pairing,
            $mature, $family, $group;
    }
}
close $in;
close $out;
