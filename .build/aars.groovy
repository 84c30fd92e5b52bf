// Run by gmavenplus at `initialize`. Maven puts no AAR on a class path, so each AAR dependency is
// unpacked under target/aars and its classes.jar stands in for it. Then aapt2 links the libraries'
// resources and src/main/res against Debian's framework-res at the ids of the committed R.java,
// generates the libraries' R classes, and tells Robolectric where the linked resources are.
def target = new File(project.build.directory)
def basedir = project.basedir
def run = { List cmd ->
    def proc = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
    def out = proc.inputStream.text
    if (proc.waitFor() != 0) throw new RuntimeException("${cmd.take(2).join(' ')} failed:\n$out")
}

def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aars/${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    if (!new File(dir, 'classes.jar').exists()) {
        dir.mkdirs()
        run(['unzip', '-qo', artifact.file, '-d', dir])
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler.addedToClasspath = true
    libs << dir
}

def aapt = new File(target, 'aapt')
aapt.mkdirs()
def overlays = []
def packages = []
libs.each { dir ->
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        def zip = new File(dir, 'res.zip')
        if (!zip.exists()) run(['aapt2', 'compile', '--dir', res, '-o', zip])
        overlays << zip
    }
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
def appZip = new File(aapt, 'app.zip')
appZip.delete()
run(['aapt2', 'compile', '--dir', new File(basedir, 'src/main/res'), '-o', appZip])
overlays << appZip

// R.java is the one source of ids: each of its fields becomes a --stable-ids line.
def stableIds = new File(aapt, 'stable-ids.txt')
def type = null
stableIds.text = new File(basedir, 'src/main/java/com/example/dmg/R.java').readLines().collect { line ->
    def cls = line =~ /static final class (\w+)/
    if (cls) type = cls[0][1]
    def field = line =~ /public static int (\w+) = (0x[0-9a-f]+);/
    if (!field) return null
    def name = type == 'style' ? field[0][1].replace('_', '.') : field[0][1]
    "com.example.dmg:$type/$name = ${field[0][2]}"
}.findAll().join('\n') + '\n'

def gen = new File(target, 'generated-sources/aapt')
gen.deleteDir()
gen.mkdirs()
def apk = new File(aapt, 'app.ap_')
def manifest = new File(basedir, 'src/main/AndroidManifest.xml')
def link = ['aapt2', 'link', '-o', apk, '-I', project.properties['framework.res'], '--manifest', manifest,
            '--auto-add-overlay', '--no-version-vectors', '--non-final-ids', '--stable-ids', stableIds,
            '--java', gen, '--extra-packages', packages.join(':')]
overlays.each { link += ['-R', it] }
run(link)
new File(gen, 'com/example/dmg/R.java').delete()
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools')
config.mkdirs()
new File(config, 'test_config.properties').text =
    "android_resource_apk=${apk.absolutePath}\n" +
    "android_merged_manifest=${manifest.absolutePath}\n" +
    "android_custom_package=com.example.dmg\n"
