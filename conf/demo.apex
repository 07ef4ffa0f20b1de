# An APEXlang application (the stand-in compiler's language: <property>: <value>).
application: Demo Tasks
alias: TASKS
buildStatus: RUN_AND_BUILD
page 1: Home
page 2: Tasks
